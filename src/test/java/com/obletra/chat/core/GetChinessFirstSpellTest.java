package com.obletra.chat.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GetChinessFirstSpellTest {
	@Test
	public void chineseGivesPinyinInitialsOthersStay() {
		assertEquals("zgr", GetChinessFirstSpell.GetChineseSpell("中国人"));
		// the first and last character of the level-1 table, and the letters' edges
		assertEquals("azbcz", GetChinessFirstSpell.GetChineseSpell("啊座薄才匝"));
		assertEquals("Tom_9", GetChinessFirstSpell.GetChineseSpell("Tom_9"));
		assertEquals("w2", GetChinessFirstSpell.GetChineseSpell("王2"));
	}
}
