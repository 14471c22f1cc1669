package com.evnotec.yqbsdk.util.naming;

public interface FileNameGenerator {

	/** @return the file name for the image at imageUri */
	public String generate(String imageUri);
}
