// Stand-in for the Jieli OTA SDK: replaces the device's info answer. Its fields come from the
// device's own protocol, which cannot be had, so it holds nothing.
package com.jieli.jl_bt_ota.model.response;

public class TargetInfoResponse {
}
