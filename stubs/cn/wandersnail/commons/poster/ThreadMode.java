/*
 * Stand-in for the EasyBLE library's ThreadMode (cn.wandersnail.commons.poster): the thread the
 * library's observer methods run on.
 */
package cn.wandersnail.commons.poster;

public enum ThreadMode {
    MAIN
}
