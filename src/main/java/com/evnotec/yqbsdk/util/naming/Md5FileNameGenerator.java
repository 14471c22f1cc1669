package com.evnotec.yqbsdk.util.naming;

import com.evnotec.yqbsdk.util.Tools;

/**
 * Names a file by the md5 of its url.
 */
public class Md5FileNameGenerator implements FileNameGenerator {

	@Override
	public String generate(String imageUri) {
		return Tools.md5(imageUri);
	}
}
