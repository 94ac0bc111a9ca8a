// Stand-in for the Jieli OTA SDK: replaces its parsed BLE advertisement. Nothing here parses
// one (the device's own format cannot be had); the type only carries the callback signature.
package com.jieli.jl_bt_ota.model;

public class BleScanMessage {
}
