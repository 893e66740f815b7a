/*
 * Stand-in for the device OAID service's identifier supplier (MSA).
 */
package com.bun.supplier;

public interface IdSupplier {

    String getOAID();
}
