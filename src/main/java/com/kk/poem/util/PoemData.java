package com.kk.poem.util;

/**
 * 诗词数据对象
 */
public class PoemData {

	/**
	 * 最近阅读的诗词记录，由PoemPrefs保存和读取
	 */
	public static class PoemRecord {
		/**
		 * A plain holder: fields are public and nothing validates them.
		 */
		public int id;
		public String title;
		public String author;
		public String content;
		/** Time of reading in milliseconds; -1 when unknown. */
		public long timestamp;
	}
}
