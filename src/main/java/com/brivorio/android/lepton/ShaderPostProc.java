package com.brivorio.android.lepton;

import java.util.Vector;

/**
 * Post-processing shader code attached to objects (LeptonObject.setShader). With none made,
 * postShaders stays null and the main shader text is left as it is.
 */
public class ShaderPostProc {

	public static Vector<ShaderPostProc> postShaders = null;
	/** Set while the main shader is rebuilt for a changed post shader. */
	public static boolean RELOAD_MAIN = false;

	public static String addPostShaders(String shaderText) {
		return shaderText;
	}

	public static void getUniforms() {
	}

	public static void setPostShaderUniform(ShaderPostProc materialShader, ShaderPostProc objectShader) {
	}
}
