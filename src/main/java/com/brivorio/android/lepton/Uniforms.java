package com.brivorio.android.lepton;

import android.opengl.GLES20;

/**
 * Uniform locations of one shader program, looked up by slot. A slot names the same uniform in
 * every program; a program without it gets location -1, and setting it is then ignored. The static
 * setters write to the program last selected by Shaders.useProgram.
 */
public class Uniforms {

	public static final String[] NAMES = {
		"modelViewProjectionMatrix", "modelViewMatrix", "color", "isTextured", "isLit",	// 0-4
		"isFiltered", "tex", "cubeMap", "hasAlphaTexture", "ambient",				// 5-9
		"diffuse", "alphaTex", "du", "dv", "reflection",							// 10-14
		"gradient", "outerDepthLayer", "isVideo", "videoTex", "STMatrix",			// 15-19
		"impliedAlpha", "blend", "ambientLightIntensity", "reflectionPar", "bgcolor", // 20-24
		"gradientTex", "filterTex", "frameWidthInv", "frameHeightInv", "texW",		// 25-29
		"texH", "isDLDP", "normalMatrix" };										// 30-32

	public static Uniforms[] uniform = new Uniforms[Shaders.NUM_SHADERS];
	/** Index of the program whose locations are current; -1 forces a new lookup. */
	public static int activePrIndex = -1;

	static {
		init();
	}

	public int[] location = new int[NAMES.length];
	private int programHandle = -1;

	public static void init() {
		for (int i = 0; i < uniform.length; i++) uniform[i] = new Uniforms();
	}

	public void getUniformLocations(int programHandle, int programIndex) {
		activePrIndex = programIndex;
		if (programHandle == this.programHandle) return;
		this.programHandle = programHandle;
		for (int i = 0; i < NAMES.length; i++) location[i] = GLES20.glGetUniformLocation(programHandle, NAMES[i]);
	}

	private static int location(int slot) {
		if (activePrIndex < 0) return -1;
		return uniform[activePrIndex].location[slot];
	}

	public static void setUniform1i(int slot, int value) {
		int loc = location(slot);
		if (loc != -1) GLES20.glUniform1i(loc, value);
	}

	public static void setUniform1f(int slot, float value) {
		int loc = location(slot);
		if (loc != -1) GLES20.glUniform1f(loc, value);
	}

	public static void setUniform4f(int slot, float a, float b, float c, float d) {
		int loc = location(slot);
		if (loc != -1) GLES20.glUniform4f(loc, a, b, c, d);
	}

	public static void setUniformMatrix4x4(int slot, float[] m) {
		int loc = location(slot);
		if (loc != -1) GLES20.glUniformMatrix4fv(loc, 1, false, m, 0);
	}
}
