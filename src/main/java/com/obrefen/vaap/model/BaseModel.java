/*
 * Empty class that declares no fields or methods of its own.
 */
package com.obrefen.vaap.model;

public class BaseModel {
}
