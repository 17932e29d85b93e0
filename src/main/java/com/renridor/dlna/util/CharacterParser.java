package com.renridor.dlna.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Spells Chinese characters in pinyin so that titles sort and head the list by their spelling;
 * other characters stay as they are.
 */
public class CharacterParser {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	public static String getSpelling(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder spelling = new StringBuilder();
		for (char c : text.toCharArray()) {
			String[] pinyin = null;
			try {
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (pinyin != null && pinyin.length > 0) {
				spelling.append(pinyin[0]);
			} else {
				spelling.append(c);
			}
		}
		return spelling.toString();
	}

	/**
	 * The list header of a title: the first letter of its spelling, or "#" when that is no letter.
	 */
	public static String getSpellingFirst(String text) {
		String spelling = getSpelling(text);
		if (spelling.length() > 0 && Character.isLetter(spelling.charAt(0))
				&& spelling.charAt(0) < 128) {
			return spelling.substring(0, 1);
		}
		return "#";
	}
}
