package com.kk.poem.util;

/**
 * 可变的对象持有者
 * 
 * @param <T>
 */
public class ValueHolder<T> {
	/**
	 * Public and mutable, so an anonymous inner class can change the value through a final
	 * reference.
	 */
	public T value;

	public ValueHolder(T v) {
		this.value = v;
	}
}
