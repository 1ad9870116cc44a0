/*
 * Checks the bytes that UserUtils builds for frames sent to the tag, against arrays made with the
 * bytes helper.
 */
package com.dorlatix.packetloss.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * Frames written to the tag: 80 01 <command> <sub> [<length> <data>].
 */
public class UserUtilsFrameTest {

	/**
	 * Narrows each int to a byte, so values above 0x7F such as 0x80 and 0xE0 can be written as
	 * they read.
	 */
	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	@Test
	public void bindFrameCarriesThePhoneNumberAsAscii() {
		// The length byte 0x0B is 11, one byte for each ASCII digit of the phone number.
		assertArrayEquals(bytes(0x80, 0x01, 0x01, 0x01, 0x0B,
				'1', '3', '8', '0', '0', '1', '3', '8', '0', '0', '0'),
				UserUtils.bindUser("13800138000"));
	}

	@Test
	public void userModeFrameCarriesSummitAndFlagMask() {
		// sos, grab, steal, pirates, lost = 1,0,1,1,1 -> 0b10111
		assertArrayEquals(bytes(0x80, 0x01, 0x02, 0x02, 0x02, 0x01, 0x17),
				UserUtils.madeUserMode(1, true, false, true, true, true));
	}

	@Test
	public void literalAndFormattedFramesDecodeEitherCase() {
		// lower-case literal
		assertArrayEquals(bytes(0x80, 0x01, 0x02, 0x02, 0x02, 0x01, 0x1F),
				UserUtils.madeUserModeOutDoors());
		// upper-case %02X digits: 2016 -> 07 E0
		assertArrayEquals(bytes(0x80, 0x01, 0x02, 0x01, 0x08, 0x07, 0xE0, 5, 31, 23, 59, 58, 2),
				UserUtils.madeDate(2016, 5, 31, 23, 59, 58, 2));
	}
}
