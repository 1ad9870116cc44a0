package com.dorlatix.packetloss.utils;

import java.math.BigInteger;

/**
 *         构造用户配置协议工具类
 */
public class UserUtils {
    /**
     * Every frame built here starts with this prefix.
     */
    private final static String HEADER = "8001";

    /**
     * 绑定用户协议
     *
     * @param userPhoneNum 用户的主号码
     * @return
     */
    public static byte[] bindUser(String userPhoneNum) {
        String hex = "01010b" + DataConvertUtils.charToHex(userPhoneNum);
        return DataConvertUtils.hexToBytes(HEADER + hex);
    }

    /**
     * 登录用户协议
     *
     * @param userPhoneNum 用户的主号码
     * @return
     */
    public static byte[] loginUser(String userPhoneNum) {
        String hex = "01020b" + DataConvertUtils.charToHex(userPhoneNum);
        return DataConvertUtils.hexToBytes(HEADER + hex);
    }

    /**
     * 解除绑定协议
     *
     * @param userPhoneNum 用户的主号码
     * @return
     */
    public static byte[] unBindUser(String userPhoneNum) {
        String hex = "01030b" + DataConvertUtils.charToHex(userPhoneNum);
        return DataConvertUtils.hexToBytes(HEADER + hex);
    }

    /**
     * 获取 sos 强 头 到 丢（各1bit）模式值。1-开启。0-关闭
     *
     * @return
     */
    private static String getUserModeValue(int sos, int qiang, int tou, int dao, int diu) {
        // The five flags are joined as a binary string, with sos as the highest bit. For example,
        // 1,0,1,1,1 gives "10111" = 23, sent as "17". Each flag must be 0 or 1, because any other
        // digit makes BigInteger throw.
        return String.format("%02X", new BigInteger(sos + "" + qiang + "" + tou + "" + dao + "" + diu, 2).intValue());
    }

    /**
     * 构建 sos 强 头 到 丢（各1bit）模式协议
     *
     * @return
     */
    public static byte[] madeUserMode(int summit, int sos, int qiang, int tou, int dao, int diu) {
        // summit is written after a literal "0", so it must be 0–9 to stay one byte and keep the
        // hex string an even length.
        String hex = HEADER + "02" + "02" + "02" + "0" + summit + getUserModeValue(sos, qiang, tou, dao, diu);
        return DataConvertUtils.hexToBytes(hex);
    }

    /**
     * 构建 sos 强 头 到 丢（各1bit）模式协议
     *
     * @return
     */
    public static byte[] madeUserMode(int summit, boolean sos, boolean qiang, boolean tou, boolean dao, boolean diu) {
        return madeUserMode(summit, sos ? 1 : 0, qiang ? 1 : 0, tou ? 1 : 0, dao ? 1 : 0, diu ? 1 : 0);
    }

    /**
     * 户外模式
     *
     * @return 协议
     */
    public static byte[] madeUserModeOutDoors() {
        String hex = HEADER + "020202011f";
        return DataConvertUtils.hexToBytes(hex);
    }

    /**
     * 根据设备移动状态修改用户模式
     *
     * @param locationModel
     * @return
     */
    public static byte[] madeUserModeFromLocation(String locationModel) {
        // locationModel is appended unchanged, so it must already be an even-length hex string.
        String hex = HEADER + "0205" + "01" + locationModel;
        return DataConvertUtils.hexToBytes(hex);
    }

    /**
     * 室内模式
     *
     * @return
     */
    public static byte[] madeUserModeIndoor() {
        String hex = HEADER + "0202020212";
        return DataConvertUtils.hexToBytes(hex);
    }

    /**
     * 微弱信号报警模式
     *
     * @param moden
     * @return
     */
    public static byte[] madeAlarmWeakSignal(int moden) {
        // moden must be 0–9 for the same one-byte reason.
        String hex = HEADER + "0206" + "0201" + "0" + moden;
        return DataConvertUtils.hexToBytes(hex);
    }

    /**
     * 防盗报警模式
     *
     * @param moden 启动模式
     * @return
     */
    public static byte[] madeAlarmAntiStealing(int moden) {
        String hex = HEADER + "0206" + "0202" + "0" + moden;
        return DataConvertUtils.hexToBytes(hex);
    }

    /**
     * 设置设备日期
     *
     * @param year   年(2016)
     * @param month  月（May）
     * @param day    日
     * @param hour   时
     * @param min    分
     * @param second 秒
     * @param week   周 0-6
     */
    public static byte[] madeDate(int year, int month, int day, int hour, int min, int second, int week) {
        // The year is split big-endian. For example, 2016 gives 0x07, 0xE0. The other fields are
        // cut to their low byte.
        byte[] datas = {(byte) (year >> 8), (byte) (year & 0xFF), (byte) month, (byte) day, (byte) hour, (byte) min, (byte) second, (byte) week};
        StringBuilder sb = new StringBuilder(datas.length);
        sb.append(HEADER);
        sb.append("02"); //指令域
        sb.append("01"); //子指令域
        sb.append("08"); //数据长度
        for (byte byteChar : datas) {
            // Formatting a byte with %02X gives its unsigned value, so 0xE0 prints as "E0", not as
            // a negative number.
            sb.append(String.format("%02X", byteChar));
        }
        return DataConvertUtils.hexToBytes(sb.toString());
    }

    /**
     * 将日期协议参转换成日期格式的数据
     *
     * @param hex “2000040822033807”
     * @return
     */
    public static int[] toDate(String hex) {
        // Drops the first 10 hex characters, the five leading bytes laid out as in madeDate, so
        // that only the date payload remains.
        hex = hex.substring(10, hex.length());
        byte[] datas = DataConvertUtils.hexToBytes(hex);
        return toDate(datas);
    }

    /**
     * 将日期byte协议参转换成日期int协议
     *
     * @param datas
     * @return
     */
    public static int[] toDate(byte[] datas) {
        // The year takes two bytes, so 8 payload bytes give 7 values: year, month, day, hour,
        // minute, second, week. At least 2 bytes are required.
        int[] arrays = new int[datas.length - 1];
        // For example, 0x07, 0xE0 gives 1792 + 224 = 2016. The low byte is masked so that it does
        // not sign-extend.
        arrays[0] = (datas[0] << 8) + (datas[1] & 0xFF);
        for (int i = 2; i < datas.length; i++) {
            // The later bytes are signed, so values above 127 come back negative.
            arrays[i - 1] = datas[i];
        }
        return arrays;
    }

    /**
     * 构建报警连续时间
     *
     * @param time_qiang 中断解除长音时间
     * @param time_tou   遭盗时间
     * @param time_diu   解锁判定时间
     * @return
     */
    public static byte[] madeAlarmContinueTime(int time_qiang, int time_tou, int time_diu) {
        // Each time is written after a literal "0", so each must be 0–9.
        String hex = HEADER + "0204" + "03" + "0" + time_qiang + "0" + time_tou + "0" + time_diu;
        return DataConvertUtils.hexToBytes(hex);
    }

    /**
     * 闭合延迟时间
     *
     * @param time
     * @return
     */
    public static byte[] madeZipperTime(int time) {
        // time should be 0–255 to give exactly two hex digits.
        String hex = HEADER + "0207" + "01" + String.format("%02X", time);
        return DataConvertUtils.hexToBytes(hex);
    }

    /**
     * 根据当前距离发送报警指令
     *
     * @return 协议
     */
    public static byte[] madeAlarmCMDFromDistance() {
        String hex = HEADER + "0301";
        return DataConvertUtils.hexToBytes(hex);
    }

    /**
     * 发送解除远距离报警指令
     *
     * @return 协议
     */
    public static byte[] madeReleaseAlarm() {
        String hex = HEADER + "0306";
        return DataConvertUtils.hexToBytes(hex);
    }

    /**
     * 获取用户模式
     *
     * @return 协议
     */
    public static byte[] readUserMode() {
        String hex = HEADER + "0401";
        return DataConvertUtils.hexToBytes(hex);
    }

    /**
     * 获取设备时间
     *
     * @return 协议
     */
    public static byte[] readDeviceTime() {
        String hex = HEADER + "0402";
        return DataConvertUtils.hexToBytes(hex);
    }

    /**
     * 寻找设备
     *
     * @return 协议
     */
    public static byte[] findDevice() {
        String hex = HEADER + "0501";
        return DataConvertUtils.hexToBytes(hex);
    }

    /**
     * 拆分远距离信息协议的协议头和协议尾
     *
     * @return 协议
     */
    public static String[] getHexHeadAndEnd(String hex) {
        // Splits off the last two hex characters (one byte). The input must be at least two
        // characters long.
        return new String[]{hex.substring(0, hex.length() - 2), hex.substring(hex.length() - 2, hex.length())};
    }

    /**
     * 获取闭合延迟时间
     *
     * @return 协议
     */
    public static byte[] readZipperTime() {
        String hex = HEADER + "0406";
        return DataConvertUtils.hexToBytes(hex);
    }

    /**
     * 获取微弱信号防劫时间
     *
     * @return 协议
     */
    public static byte[] readWeakSignalAntiStealing() {
        String hex = HEADER + "0405";
        return DataConvertUtils.hexToBytes(hex);
    }

    /**
     * 获取报警连续时间
     *
     * @return 协议
     */
    public static byte[] readAlarmContinueTime() {
        String hex = HEADER + "0404";
        return DataConvertUtils.hexToBytes(hex);
    }

    /**
     * 获取放松时间
     *
     * @return 协议
     */
    public static byte[] readRelaxTime() {
        String hex = HEADER + "0403";
        return DataConvertUtils.hexToBytes(hex);
    }

    /**
     * 停止打点
     *
     * @return 协议
     */
    public static byte[] getStopPrintPoint() {
        String hex = HEADER + "030701" + "00";
        return DataConvertUtils.hexToBytes(hex);
    }
}
