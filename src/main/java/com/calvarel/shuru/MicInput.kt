package com.calvarel.shuru

import android.media.AudioDeviceInfo
import android.media.AudioManager

// 选麦克风：蓝牙耳机 > 有线耳机 > USB > 手机自带；没有可选的返回 null（走系统默认）
object MicInput {
    private val BLUETOOTH = setOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET)
    private val ORDER = listOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_BUILTIN_MIC)

    fun pick(am: AudioManager): AudioDeviceInfo? {
        val inputs = am.getDevices(AudioManager.GET_DEVICES_INPUTS)
        return ORDER.firstNotNullOfOrNull { t -> inputs.firstOrNull { it.type == t } }
    }

    fun isBluetooth(dev: AudioDeviceInfo?): Boolean = dev != null && dev.type in BLUETOOTH

    fun label(dev: AudioDeviceInfo?): String = when (dev?.type) {
        null -> "默认麦克风"
        in BLUETOOTH -> "蓝牙：" + dev.productName
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "有线耳机"
        AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE -> "USB：" + dev.productName
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "手机麦克风"
        else -> dev.productName.toString()
    }
}
