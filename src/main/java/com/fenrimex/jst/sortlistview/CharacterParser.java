package com.fenrimex.jst.sortlistview;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 汉字转换为拼音 (pinyin4j). Other characters are kept as they are.
 */
public class CharacterParser {
	private static CharacterParser characterParser = new CharacterParser();

	public static CharacterParser getInstance() {
		return characterParser;
	}

	/**
	 * 把词语转换为拼音, without tones: "张三" gives "zhangsan", "Tom" stays "Tom". A null or empty
	 * text gives "#", so callers can always take the first letter.
	 */
	public String getSelling(String chinese) {
		StringBuilder buffer = new StringBuilder();
		if (chinese != null) {
			for (char c : chinese.toCharArray()) {
				String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
				// pinyin4j gives each reading with its tone digit last, e.g. "zhang1".
				buffer.append(pinyin == null || pinyin.length == 0 ? String.valueOf(c)
						: pinyin[0].substring(0, pinyin[0].length() - 1));
			}
		}
		return buffer.length() == 0 ? "#" : buffer.toString();
	}
}
