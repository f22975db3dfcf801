package com.cydelia.smartconnectsdk.exception;

/** Custom exception to throw when the device does not support Bluetooth */
public class BleNotSupportedException extends Exception {}
