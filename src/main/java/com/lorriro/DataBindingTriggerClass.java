/*
 * Declares an empty public class with no fields or methods.
 */
package com.lorriro;

public class DataBindingTriggerClass {
}
