/*
 * Typed callback; the Class given at construction is what success bodies are parsed into.
 */
package com.torvevan.app.service;

public abstract class ResponseHandler<T> {

	private final Class<T> mType;

	public ResponseHandler(Class<T> type) {
		mType = type;
	}

	Class<T> getType() {
		return mType;
	}	

	public abstract void onSuccess(T data);

	public abstract void onFailure(BaseResponce responce);
	
}
