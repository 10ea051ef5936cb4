/*
 * Holds one value set at construction; subclasses and package code can replace it.
 */
package com.bravolin.wappstatussaver;

public class ValueBox <T>{

    protected T value;

    public ValueBox(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
