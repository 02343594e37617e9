/*
 * Looks up resource ids by name at run time within the app's own package. There is one method per
 * resource type, and each wraps Resources.getIdentifier with a fixed type string.
 */
package com.kk.poem.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * 资源ID工具类(layout,id,string,drawable,dimen,anim)
 */
public class ResourceIds {

	/**
	 * 获取布局
	 */
	public static int getLayoutId(final String name, final Resources r,
			final Context context) {
		// getIdentifier returns 0 when no resource of that name and type exists, so callers must
		// check for 0. For example, getLayoutId("main", r, ctx) resolves layout/main.
		return r.getIdentifier(name, "layout", context.getPackageName());
	}

	/**
	 * 获取Id
	 */
	public static int getIdId(String name, Resources r, Context context) {
		// Only the context's package name is read; lookups in other packages cannot be made
		// through these methods.
		return r.getIdentifier(name, "id", context.getPackageName());
	}

	/**
	 * 获取String
	 */
	public static int getStringId(String name, Resources r, Context context) {
		return r.getIdentifier(name, "string", context.getPackageName());
	}

	/**
	 * 获取Drawable
	 */
	public static int getDrawableId(String name, Resources r, Context context) {
		return r.getIdentifier(name, "drawable", context.getPackageName());
	}

	/**
	 * 获取Dimension
	 */
	public static int getDimenId(String name, Resources r, Context context) {
		return r.getIdentifier(name, "dimen", context.getPackageName());
	}

	/**
	 * 获取Anim
	 */
	public static int getAnimId(String name, Resources r, Context context) {
		return r.getIdentifier(name, "anim", context.getPackageName());
	}

}
