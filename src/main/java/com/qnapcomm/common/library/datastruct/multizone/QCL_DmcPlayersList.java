package com.qnapcomm.common.library.datastruct.multizone;

/**
 * One entry of the NAS's list of media players it controls (digital media controller players):
 * a device with the base name, ID and type.
 */
public class QCL_DmcPlayersList extends QCL_BaseMultizoneInfo {
}
