/*
 * Wraps one Android Bundle, created empty in the constructor; same-package code gets the Bundle
 * itself, while the public getters only read from it.
 */
package app.model;

import android.os.Bundle;

public class BundleHolder{		
	
	private Bundle bundle;
	
	BundleHolder(){
		this.bundle = new Bundle();		
	}
	
	Bundle getBundle(){
		return bundle;
	}
	
	public int getInt(String key, int defKey){
		return bundle.getInt(key, defKey);
	}

	public String getString(String key) {
		return bundle.getString(key);
	}
	
	public String[] getStringArray(String key) {
		return bundle.getStringArray(key);
	}
	
}
