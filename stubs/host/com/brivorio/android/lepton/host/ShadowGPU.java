// Host stand-in for the device's GPU driver: Robolectric's GLES20 draws nothing and answers only a
// few queries, so this shadow gives what a driver gives the app: object names, successful compiles
// and links with empty info logs, no extensions. Nothing is drawn; frames run blind.
package com.brivorio.android.lepton.host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGPU {

	private static int names;

	private static void gen(int n, int[] ids, int offset) {
		for (int i = 0; i < n; i++) ids[offset + i] = ++names;
	}

	@Implementation
	protected static void glGenBuffers(int n, int[] ids, int offset) {
		gen(n, ids, offset);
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
}
