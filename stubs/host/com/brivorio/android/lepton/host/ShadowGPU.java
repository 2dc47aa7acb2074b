// Host stand-in for the device's GPU driver: Robolectric's GLES20 draws nothing and answers only a
// few queries, so this shadow gives what a driver gives the app: object names, successful compiles
// and links with empty info logs, no extensions, shader sources and attached shaders read back,
// uniform locations of the uniforms a program's sources declare (-1 for others), the array buffer
// that glBufferSubData last wrote into. Nothing is rasterized: each draw fills the whole framebuffer
// with the current program's "color" uniform, glClear with the clear colour, and glReadPixels
// reads that colour.
package com.brivorio.android.lepton.host;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Fakes a GL driver in static state: one counter hands out every buffer, texture, framebuffer,
 * shader, program and uniform-location name, so no two names repeat across kinds; a draw copies
 * the current program's "color" uniform into a single pixel, glClear copies the clear colour
 * there, and glReadPixels repeats that pixel.
 */
@Implements(GLES20.class)
public class ShadowGPU {

	private static final Pattern UNIFORM = Pattern.compile("\\buniform\\s+\\w+\\s+([\\w\\s,\\[\\]]+);");
	private static int names, program;
	private static final Map<Integer, String> sources = new HashMap<Integer, String>();
	private static final Map<Integer, List<Integer>> attached = new HashMap<Integer, List<Integer>>();
	private static final Map<String, Integer> locations = new HashMap<String, Integer>();
	private static final Map<Integer, float[]> values = new HashMap<Integer, float[]>();
	private static float[] clearColor = new float[4], pixel = new float[4];
	private static int arrayBuffer;
	/** The buffer bound to GL_ARRAY_BUFFER when it was last written with glBufferSubData. */
	public static int lastSubDataBuffer;

	private static void gen(int n, int[] ids, int offset) {
		for (int i = 0; i < n; i++) ids[offset + i] = ++names;
	}

	@Implementation
	protected static void glGenBuffers(int n, int[] ids, int offset) {
		gen(n, ids, offset);
	}

	@Implementation
	protected static void glBindBuffer(int target, int buffer) {
		if (target == GLES20.GL_ARRAY_BUFFER) arrayBuffer = buffer;
	}

	@Implementation
	protected static void glBufferSubData(int target, int offset, int size, Buffer data) {
		if (target == GLES20.GL_ARRAY_BUFFER) lastSubDataBuffer = arrayBuffer;
	}

	@Implementation
	protected static void glGenTextures(int n, int[] ids, int offset) {
		gen(n, ids, offset);
	}

	@Implementation
	protected static void glGenFramebuffers(int n, int[] ids, int offset) {
		gen(n, ids, offset);
	}

	@Implementation
	protected static int glCreateShader(int type) {
		return ++names;
	}

	@Implementation
	protected static int glCreateProgram() {
		return ++names;
	}

	@Implementation
	protected static boolean glIsProgram(int program) {
		return program != 0;
	}

	@Implementation
	protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
		params[offset] = GLES20.GL_TRUE;
	}

	@Implementation
	protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
		params[offset] = GLES20.GL_TRUE;
	}

	@Implementation
	protected static String glGetShaderInfoLog(int shader) {
		return "";
	}

	@Implementation
	protected static String glGetProgramInfoLog(int program) {
		return "";
	}

	@Implementation
	protected static String glGetString(int name) {
		return "";
	}

	@Implementation
	protected static int glCheckFramebufferStatus(int target) {
		return GLES20.GL_FRAMEBUFFER_COMPLETE;
	}

	@Implementation
	protected static void glShaderSource(int shader, String source) {
		sources.put(shader, source);
	}

	@Implementation
	protected static String glGetShaderSource(int shader) {
		return sources.get(shader);
	}

	@Implementation
	protected static void glAttachShader(int program, int shader) {
		if (!attached.containsKey(program)) attached.put(program, new ArrayList<Integer>());
		attached.get(program).add(shader);
	}

	@Implementation
	protected static void glGetAttachedShaders(int program, int maxcount, int[] count, int countOffset, int[] shaders, int shadersOffset) {
		List<Integer> list = attached.containsKey(program) ? attached.get(program) : new ArrayList<Integer>();
		int n = Math.min(maxcount, list.size());
		for (int i = 0; i < n; i++) shaders[shadersOffset + i] = list.get(i);
		count[countOffset] = n;
	}

	@Implementation
	protected static int glGetUniformLocation(int program, String name) {
		String key = program + " " + name;
		if (locations.containsKey(key)) return locations.get(key);
		int location = -1;
		if (attached.containsKey(program)) for (int shader : attached.get(program)) {
			Matcher m = UNIFORM.matcher(String.valueOf(sources.get(shader)));
			while (m.find()) for (String declared : m.group(1).split(",")) if (location == -1 && declared.replaceAll("\\[.*", "").trim().equals(name)) location = ++names;
		}
		locations.put(key, location);
		return location;
	}

	@Implementation
	protected static void glUseProgram(int program) {
		ShadowGPU.program = program;
	}

	@Implementation
	protected static void glUniform4f(int location, float x, float y, float z, float w) {
		values.put(location, new float[] { x, y, z, w });
	}

	@Implementation
	protected static void glClearColor(float red, float green, float blue, float alpha) {
		clearColor = new float[] { red, green, blue, alpha };
	}

	@Implementation
	protected static void glClear(int mask) {
		if ((mask & GLES20.GL_COLOR_BUFFER_BIT) != 0) pixel = clearColor;
	}

	@Implementation
	protected static void glDrawArrays(int mode, int first, int count) {
		draw();
	}

	@Implementation
	protected static void glDrawElements(int mode, int count, int type, int offset) {
		draw();
	}

	private static void draw() {
		float[] color = values.get(locations.get(program + " color"));
		if (color != null) pixel = color;
	}

	@Implementation
	protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
		ByteBuffer out = (ByteBuffer) pixels;
		for (int i = 0; i < width * height; i++)
			for (int c = 0; c < 4; c++) out.put((byte) Math.round(Math.max(0, Math.min(1, pixel[c])) * 255));
		out.rewind();
	}
}
