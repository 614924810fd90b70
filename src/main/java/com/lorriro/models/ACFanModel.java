package com.lorriro.models;

/**
 * The AC mode or fan speed picked in a schedule dialog, handed over through OnAcFanClick. The
 * dialogs keep only the reference; no value of it is read.
 */
public class ACFanModel {
}
