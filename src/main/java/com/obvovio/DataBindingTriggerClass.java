/*
 * Declares an empty public class with no fields or methods.
 */
package com.obvovio;

@SuppressWarnings("unused")
public class DataBindingTriggerClass {
}
