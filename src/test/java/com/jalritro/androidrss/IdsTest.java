/*
 * Reads the R.java that aapt generated under target/aapt/gen and checks it against the compiled R
 * class. For each nested resource class it finds there, every int field must have the same value
 * when read by reflection. The final count makes the test fail if the patterns match almost
 * nothing.
 */
package com.jalritro.androidrss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Every id that aapt gives a resource is the id the committed R.java holds. */
public class IdsTest {

	@Test
	public void aaptIdsMatchRJava() throws Exception {
		String generated = new String(Files.readAllBytes(Paths.get("target/aapt/gen/R.java")), "UTF-8");
		// The lazy body match ends at a newline followed by four spaces and a closing brace, so it
		// depends on how aapt indents the nested classes.
		Matcher type = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL)
				.matcher(generated);
		int compared = 0;
		while (type.find()) {
			Class<?> rClass = Class.forName("com.jalritro.androidrss.R$" + type.group(1));
			Matcher field = Pattern.compile("public static final int (\\w+)=(0x[0-9a-f]+);").matcher(type.group(2));
			while (field.find()) {
				// The hex text is parsed as a long and then cast to int, so an id above 0x7fffffff
				// still compares equal to the negative int the field holds.
				assertEquals(type.group(1) + "." + field.group(1), (int) Long.parseLong(field.group(2).substring(2), 16),
						rClass.getField(field.group(1)).getInt(null));
				compared++;
			}
		}
		assertTrue(compared > 100);
	}
}
