/*
 * Stand-in for the EasyBLE library's ScannerType: which scanner the library uses.
 */
package cn.wandersnail.ble;

public enum ScannerType {
    LE
}
