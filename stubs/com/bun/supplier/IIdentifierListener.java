/*
 * Stand-in for the device OAID service's listener interface (MSA).
 */
package com.bun.supplier;

public interface IIdentifierListener {

    void OnSupport(boolean isSupport, IdSupplier idSupplier);
}
