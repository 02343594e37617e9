package com.kk.poem.util;

import java.io.Serializable;

/**
 * 同一套代码打包成的几个产品共用的常量
 */
public class AppConstants {

	/** 古诗版 */
	public static final String gsPackage = "com.kk.poem.gs300";
	/** 宋词版 (this build) */
	public static final String scPackage = "com.kk.poem.sc300";
	/** 唐诗版 */
	public static final String tsPackage = "com.kk.poem.ts300";
	/** 小学古诗版 */
	public static final String xxbbgsPackage = "com.kk.poem.xxbbgs";

	/** MainActivity sets it by package name; the primary-school product uses "小学". */
	public static String currentTitle = "";

	/**
	 * The same text serves as the product title and as the value searched for in jieduan.
	 */
	private static final String TITLE_PRIMARY_SCHOOL = "小学";

	/** Appended to a storage root (no trailing slash), so it begins and ends with '/'. */
	public static final String tsDirPath = "/kkpoem/sc300/";

	/** Hosts the event page may call the JS bridge from: the host itself or any subdomain. */
	public static final String[] trustedDomains = { "app.example" };

	/**
	 * 按学段过滤诗词的条件，拼接在poem表的where后面。
	 * 小学版只取jieduan含"小学"的诗词，其他版本返回恒真条件。
	 */
	public static String buildStageFilter() {
		// Only the primary-school title narrows the query. Every other product gets "1=1", which
		// leaves any condition joined with AND unchanged.
		if (TITLE_PRIMARY_SCHOOL.equals(currentTitle)) {
			return "jieduan LIKE '%" + TITLE_PRIMARY_SCHOOL + "%'";
		}
		return "1=1";
	}

	/**
	 * 诗词筛选条件；为null的字段不参与筛选
	 */
	public static class PoemFilter implements Serializable {
		/**
		 * Fixed so that a serialized filter still reads back after compatible field changes.
		 */
		private static final long serialVersionUID = 1L;

		public String dynasty;
		public String author;
		public String type;
		/** 丛书 (collection) */
		public String collection;
		/** 课本 */
		public String textbook;
	}
}
