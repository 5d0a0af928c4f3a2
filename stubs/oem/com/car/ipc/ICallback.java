/*
 * Stand-in for the OEM callback interface (com.car.ipc.ICallback). The OEM side never calls it as
 * Java: HeadUnit transacts on its binder as an AIDL proxy would (transaction 1, interface token,
 * int 1, then the Bundle). Test class path only.
 */
package com.car.ipc;

import android.os.IInterface;

public interface ICallback extends IInterface {
    String DESCRIPTOR = "com.car.ipc.ICallback";
    int TRANSACTION_UPDATE = 1;
}
