/*
 * Counts down the given milliseconds in one-second ticks, which it ignores, then stops the
 * manager's LE scan.
 */
package com.quadetec.ms.sdk.ble;

import android.os.CountDownTimer;

public final class ScanTimer extends CountDownTimer
{
    final DeviceGattManager manager;

    public ScanTimer(DeviceGattManager mgr, long time)
    {
        super(time, 1000);
        this.manager = mgr;
    }

    public final void onFinish()
    {
        manager.stopScan();
    }

    public final void onTick(long millisUntilFinished) {}
}
