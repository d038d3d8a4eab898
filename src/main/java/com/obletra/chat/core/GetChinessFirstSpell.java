/*
 * Builds a string with one character per input char. Chars below 0x80 stay as they are. Any other
 * char is encoded to GB2312; a two-byte result is looked up in the AREA ranges, and a hit replaces
 * the char with a letter.
 */
package com.obletra.chat.core;

import java.io.UnsupportedEncodingException;

/**
 * 取汉字的拼音首字母。GB2312 一级汉字按拼音排序，按每个字母第一个字的区位码查找；
 * 其他字符（字母、数字、二级汉字）原样返回。
 */
public class GetChinessFirstSpell {
	// 各字母第一个字的 GB2312 码：啊芭擦搭蛾发噶哈击喀垃妈拿哦啪期然撒塌挖昔压匝，最后一项是一级汉字的结尾
	private static final int[] AREA = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1,
			0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB,
			0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA };
	/**
	 * LETTER[i] covers codes in [AREA[i], AREA[i+1]), so AREA needs exactly one more entry than
	 * LETTER. The letters i, u and v are never produced.
	 */
	private static final char[] LETTER = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l',
			'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z' };

	public static String GetChineseSpell(String chinese) {
		StringBuilder sb = new StringBuilder();
		for (char ch : chinese.toCharArray()) {
			sb.append(firstLetter(ch));
		}
		return sb.toString();
	}

	private static char firstLetter(char ch) {
		if (ch < 0x80) {
			return ch;
		}
		try {
			byte[] b = String.valueOf(ch).getBytes("GB2312");
			if (b.length == 2) {
				// Each byte is masked to 0-255 before combining, with the first byte as the high
				// half of the code.
				int code = (b[0] & 0xff) << 8 | (b[1] & 0xff);
				for (int i = 0; i < LETTER.length; i++) {
					if (code >= AREA[i] && code < AREA[i + 1]) {
						return LETTER[i];
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ch;
	}
}
