/*
 * Holds one recorded touch position in integer view pixels.
 */
package com.privavio.unity.wifi.sxufo.ui.view;

public class MyPoint {
    public int m_x;
    public int m_y;
}
