/*
 * Compiles, links and switches the OpenGL ES 2.0 shader programs of the renderer, whose GLSL
 * sources are held as strings in a static table keyed by file name. Values set through
 * setPreprocessorVariable are prepended as #define lines to every source when loadShaders builds a
 * program, so a change takes effect only after loadPrograms or reloadMain rebuilds.
 * loadProperProgram compares the compiled defines with the current scene flags and rebuilds when
 * they differ. useProgram caches the active index, binds the program, refreshes its uniform
 * locations through Uniforms and writes fixed per-program values; resetProgram and the loaders
 * clear that cache so the next call runs in full.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * All members are static and hold process-wide GL state, so every method that calls GLES20 must
 * run on the thread that has the GL context current.
 */
public class Shaders
{
    private static String TAG = "Lepton";
    
    /**
     * Gates only the routine handle and link-status logs; compile logs, program info logs, link
     * errors and the loadProperProgram and reloadMain messages are written regardless.
     */
    public static boolean LOG = true;
    
    // Selects the per-vertex point light shader variant
    private static boolean FAST_POINT_LIGHTS;
    
    /**
     * -1 means no program is bound as far as this class knows. useProgram skips all work when
     * asked for the index already stored here, so any code that replaces a handle in program[] or
     * binds a program directly through GLES20 must set this back to -1.
     */
    public static int activeProgramIndex = -1;
    
    /**
     * Each index addresses both program[] and Uniforms.uniform[], and loadShaders also uses it to
     * decide which attribute locations to bind.
     */
    public static final int MAIN_SHADER = 0;
    public static final int DEPTH_SHADER = 1;
    public static final int DLDP_MAIN_SHADER = 2;
    public static final int DLDP_DEPTH_SHADER = 3;
    public static final int TEXTURE_SHADER = 4;
    public static final int VIDEO_SHADER = 5;
    public static final int SHADOW_SHADER = 6;
    public static final int FLOOR_SHADER = 7;
    public static final int REFLECTION_SHADER = 8;
    public static final int TANGO_SHADER = 9;
    public static final int TANGO_DEPTH_SHADER = 10;
    public static final int ARCORE_FEATURE_SHADER = 11;
    public static final int IMAGEBG_SHADER = 12;
    public static final int POINT_LIGHT_SHADER = 13;
    public static final int CONTROLLER_SHADER = 14;
    
    /**
     * Must stay one greater than the highest index above, 14, since it sizes program[].
     */
    public static final int NUM_SHADERS = 15; 
    
    /**
     * GL program handles by index. A slot is 0 until loaded, and loadPrograms fills
     * TANGO_DEPTH_SHADER and ARCORE_FEATURE_SHADER only when their flags are set at load time.
     */
    public static int[] program = new int[NUM_SHADERS];
    
    /**
     * Maps a preprocessor name to its value as decimal text. getShaderText emits every entry as a
     * #define ahead of each shader source, so a change here reaches the GPU only when programs are
     * rebuilt.
     */
    private static Hashtable<String,String> preproc=new Hashtable<String,String> ();

    /**
     * Stores the value as its decimal string and replaces any earlier value for that name, e.g.
     * ("FOG", 1) later becomes the line "#define FOG 1".
     */
    public static void setPreprocessorVariable( String var, int value )
	{
		preproc.put( var, ""+value );
	}
    
    /**
     * Parses the stored text back to an int. The name must have been set first: a missing key
     * yields null and Integer.parseInt then throws NumberFormatException.
     */
    public static int getPreprocessorVariable( String var )
    {
    	return Integer.parseInt( preproc.get(var) );
    }
    
    /**
     * Binds program[index] and fetches its uniform locations through Uniforms.uniform[index] with
     * the same index, so the two arrays must stay aligned. The fixed values below are written
     * every time the program becomes active, after its locations have been fetched.
     */
    public static void useProgram( int index )
    {
        if ( index==activeProgramIndex ) // Don't load the same program again
            return;
        // The cache is updated before the GL calls, so the index is recorded even if the bind that
        // follows does not succeed.
        activeProgramIndex = index;
        
        GLES20.glUseProgram(program[activeProgramIndex]);
        Uniforms.uniform[index].getUniformLocations(program[activeProgramIndex],index);
        
    	if ( index==MAIN_SHADER )
    	{
            // Pairs are Uniforms index then value; (6,0) and (7,2) are set again for the
            // reflection program, and (18,5) for the video program.
            Uniforms.setUniform1i(6,0);
            Uniforms.setUniform1i(11,1);
            Uniforms.setUniform1i(7,2);
            Uniforms.setUniform1i(16,7);
            Uniforms.setUniform1i(18,5);
            Uniforms.setUniform1i(25,6);
    		Uniforms.setUniform1f(12,0);
    		Uniforms.setUniform1f(13,0);
    		Uniforms.setUniform1f(29, 1);
    		Uniforms.setUniform1f(30, 1);
    		
    		// Post-processing uniforms are fetched only for the main program and only once
    		// ShaderPostProc has its post shaders, so a main program activated earlier gets them
    		// only when it is activated again after a cache reset.
    		if ( Lepton.POST_PROC_SHADERS )
    		{
    			if ( ShaderPostProc.postShaders!=null )
    				ShaderPostProc.getUniforms();
    		}
    	}
    	else if ( index==REFLECTION_SHADER )
    	{
            Uniforms.setUniform1i(6,0);
            Uniforms.setUniform1i(7,2);
    	}
    	else if ( index==POINT_LIGHT_SHADER )
    	{
            Uniforms.setUniform1i(4,0);
    	}
    	else if ( index==Shaders.VIDEO_SHADER )
    		Uniforms.setUniform1i(18,5);
    }
    
    /**
     * Clears both cached indices and rebinds whichever program was active, forcing glUseProgram,
     * the uniform-location lookup and the fixed values in useProgram to run again.
     */
    public static void resetProgram()
    {
        int previousIndex = activeProgramIndex;
        activeProgramIndex = -1;
        Uniforms.activePrIndex = -1;
        useProgram(previousIndex);	
    }
    
    /**
     * Rebuilds only when the defines the programs were compiled with no longer match the scene:
     * FILTERS and DUDV against the model's hasFilterMaterials and hasDUDV values, GRADIENT, FOG
     * and ISLIT against their 0/1 flags, or when VR.RELOAD_SHADERS asks. For example, FOG compiled
     * as 0 with Fog.FOG_ENABLED now true gives 0 != 1, so all five defines are refreshed and
     * loadPrograms runs. All five names must already be in preproc, or the reads here throw.
     */
    public static void loadProperProgram()
    {
	   	int compiledFilters = Shaders.getPreprocessorVariable( "FILTERS" );
	   	int compiledDUDV = Shaders.getPreprocessorVariable( "DUDV" );
	   	int compiledGradient = Shaders.getPreprocessorVariable( "GRADIENT" );
	   	int compiledFog = Shaders.getPreprocessorVariable( "FOG" );
	   	int compiledIsLit = Shaders.getPreprocessorVariable( "ISLIT" );
	   	
		Log.w( TAG, "***** loadProperProgram() preproc fog="+compiledFog+" (Fog.FOG_ENABLED?1:0)="+(Fog.FOG_ENABLED?1:0) );
   	
		// ISLIT is inverted relative to its flag: an unlit scene compiles as 0 and a lit one as 1.
		if ( VR.RELOAD_SHADERS || 
	   		 compiledFilters!=Lepton.MODEL.hasFilterMaterials ||
	   		 compiledGradient!=(Gradient.IS_SET?1:0) ||
	   		 compiledDUDV!=Lepton.MODEL.hasDUDV ||
	   		 compiledFog!=(Fog.FOG_ENABLED?1:0) ||
	   		 compiledIsLit!=(LeptonMaterial.SCENE_UNLIT?0:1) )
	   	{
	   		// The defines are written before loadPrograms because getShaderText reads preproc
	   		// while building each source.
	   		Shaders.setPreprocessorVariable( "FILTERS", Lepton.MODEL.hasFilterMaterials );
		   	Shaders.setPreprocessorVariable( "DUDV", Lepton.MODEL.hasDUDV );
		   	Shaders.setPreprocessorVariable( "GRADIENT", Gradient.IS_SET?1:0 );
		   	Shaders.setPreprocessorVariable( "FOG", Fog.FOG_ENABLED?1:0 );
		   	Shaders.setPreprocessorVariable( "ISLIT", LeptonMaterial.SCENE_UNLIT?0:1 );
		   	Log.w( TAG, "***** Load shaders" );
		   	Log.w( "Shaders", "***** Load shaders" );
			loadPrograms();
		   	// Uniforms.init runs after the new handles exist and before the first useProgram on
		   	// them.
		   	Uniforms.init();
	   		if ( VR.RELOAD_SHADERS )
	   		{
	   			Uniforms.activePrIndex = -1; // Uniforms pointers will be reset in next useProgram()
	   			activeProgramIndex = -1; // Always reset in this case
	   		}
	   		// loadPrograms has already cleared both cached indices, so this call always does the
	   		// full bind of the new main program.
	   		useProgram(MAIN_SHADER); // load new shaders and their uniforms
	        // The request flag is cleared only after the rebuild and the bind have finished.
	        VR.RELOAD_SHADERS = false;
	   	}

	}
    
	/**
	 * Rebuilds just the main program with the current defines, leaving the other handles
	 * untouched, then re-initialises Uniforms and forces a full bind, so the main program ends up
	 * active.
	 */
	public static void reloadMain()
	{
		// glIsProgram guards the delete so a slot still holding 0 is skipped.
		if ( GLES20.glIsProgram(program[MAIN_SHADER]) )
			GLES20.glDeleteProgram( program[MAIN_SHADER] );
        program[MAIN_SHADER] = loadShaders(MAIN_SHADER, "VertexShader.glsl", "LeptonShader.glsl");
        Log.e( TAG, "Reloaded program[MAIN_SHADER]=" + program[MAIN_SHADER] );
        Uniforms.init();
        activeProgramIndex = -1;
        useProgram(MAIN_SHADER);
	}

	/**
	 * Deletes and recompiles each slot in turn from its vertex/fragment source pair, using the
	 * current contents of preproc. The slots behind Lepton.REAL_OCCLUSION and the feature-point
	 * flags are rebuilt only when those flags are set, otherwise they keep what they held. Both
	 * cached indices are cleared at the end because the previously bound handle has been deleted,
	 * so callers must go through useProgram before drawing.
	 */
	public static void loadPrograms()
	{
		if ( GLES20.glIsProgram(program[MAIN_SHADER]) )
			GLES20.glDeleteProgram( program[MAIN_SHADER] );
		program[MAIN_SHADER] = loadShaders(MAIN_SHADER, "VertexShader.glsl", "LeptonShader.glsl");
        if (LOG) Log.w(TAG, "program[MAIN_SHADER]=" + program[MAIN_SHADER]);

        if ( GLES20.glIsProgram(program[REFLECTION_SHADER]) )
        	GLES20.glDeleteProgram( program[REFLECTION_SHADER] );
		program[REFLECTION_SHADER] = loadShaders(REFLECTION_SHADER, "ReflectionVertex.glsl", "ReflectionFragment.glsl");
        if (LOG) Log.w(TAG, "program[REFLECTION_SHADER]=" + program[REFLECTION_SHADER]);

        if ( GLES20.glIsProgram(program[TEXTURE_SHADER]) )
       	GLES20.glDeleteProgram( program[TEXTURE_SHADER] );
		program[TEXTURE_SHADER] = loadShaders(TEXTURE_SHADER, "TextureVertex.glsl", "TextureFragment.glsl");
		if (LOG) Log.w(TAG, "program[TEXTURE_SHADER]=" + program[TEXTURE_SHADER]);

        if ( GLES20.glIsProgram(program[TANGO_SHADER]) )
       		GLES20.glDeleteProgram( program[TANGO_SHADER] );
        program[TANGO_SHADER] = loadShaders(TANGO_SHADER, "TangoVertex.glsl", "TangoFragment.glsl");
        if (LOG) Log.w(TAG, "program[TANGO_SHADER]=" + program[TANGO_SHADER]);

        // The flag is read at each load, so turning it on takes effect only at the next
        // loadPrograms.
        if (Lepton.REAL_OCCLUSION) {
            if ( GLES20.glIsProgram(program[TANGO_DEPTH_SHADER]) )
        		GLES20.glDeleteProgram( program[TANGO_DEPTH_SHADER] );
            program[TANGO_DEPTH_SHADER] = loadShaders(TANGO_DEPTH_SHADER, "TangoDepthVertex.glsl", "TangoDepthFragment.glsl");
            if (LOG) Log.w(TAG, "program[TANGO_DEPTH_SHADER]=" + program[TANGO_DEPTH_SHADER]);
        }

        if ( GLES20.glIsProgram(program[DEPTH_SHADER]) )
         	GLES20.glDeleteProgram( program[DEPTH_SHADER] );
        program[DEPTH_SHADER] = loadShaders(DEPTH_SHADER, "DepthVertex.glsl", "DepthFragment.glsl");
        if (LOG) Log.w(TAG, "program[DEPTH_SHADER]=" + program[DEPTH_SHADER]);

        if ( GLES20.glIsProgram(program[VIDEO_SHADER]) )
    	GLES20.glDeleteProgram( program[VIDEO_SHADER] );
        // The video program reuses the main vertex shader source, so changes to VertexShader.glsl
        // affect both programs.
        program[VIDEO_SHADER] = loadShaders(VIDEO_SHADER, "VertexShader.glsl", "VideoFragment.glsl");
        if (LOG) Log.w(TAG, "program[VIDEO_SHADER]=" + program[VIDEO_SHADER]);

        if ( GLES20.glIsProgram(program[SHADOW_SHADER]) )
    	GLES20.glDeleteProgram( program[SHADOW_SHADER] );
        program[SHADOW_SHADER] = loadShaders(SHADOW_SHADER, "ShadowVertex.glsl", "ShadowFragment.glsl");
        if (LOG) Log.w(TAG, "program[SHADOW_SHADER]=" + program[SHADOW_SHADER]);

        if ( GLES20.glIsProgram(program[FLOOR_SHADER]) )
    	GLES20.glDeleteProgram( program[FLOOR_SHADER] );
        program[FLOOR_SHADER] = loadShaders(FLOOR_SHADER, "FloorVertex.glsl", "FloorFragment.glsl");
        if (LOG) Log.w(TAG, "program[FLOOR_SHADER]=" + program[FLOOR_SHADER]);

        // Both Lepton.ARCORE_ENABLED and LeptonARCore.RENDER_FEATURES must be set when loading for
        // this slot to be built.
        if (Lepton.ARCORE_ENABLED && LeptonARCore.RENDER_FEATURES) {
            if (GLES20.glIsProgram(program[ARCORE_FEATURE_SHADER]))
                GLES20.glDeleteProgram(program[ARCORE_FEATURE_SHADER]);
            program[ARCORE_FEATURE_SHADER] = loadShaders(ARCORE_FEATURE_SHADER, "FeatureVertex.glsl", "FeatureFragment.glsl");
            if (LOG) Log.w(TAG, "program[ARCORE_FEATURE_SHADER]=" + program[ARCORE_FEATURE_SHADER]);
        }

        if ( GLES20.glIsProgram(program[POINT_LIGHT_SHADER]) )
        	GLES20.glDeleteProgram( program[POINT_LIGHT_SHADER] );
        	program[POINT_LIGHT_SHADER] = loadShaders(POINT_LIGHT_SHADER, "PointLightVertex.glsl", "PointLightFragment.glsl");
        if (LOG) Log.w(TAG, "program[POINT_LIGHT_SHADER]=" + program[POINT_LIGHT_SHADER]);

        if ( GLES20.glIsProgram(program[IMAGEBG_SHADER]) )
        	GLES20.glDeleteProgram( program[IMAGEBG_SHADER] );
        	program[IMAGEBG_SHADER] = loadShaders(IMAGEBG_SHADER, "ImageBGVertex.glsl", "ImageBGFragment.glsl");
        if (LOG) Log.w(TAG, "program[IMAGEBG_SHADER]=" + program[IMAGEBG_SHADER]);
        
        if ( GLES20.glIsProgram(program[CONTROLLER_SHADER]) )
        	GLES20.glDeleteProgram( program[CONTROLLER_SHADER] );
            program[CONTROLLER_SHADER] = loadShaders(CONTROLLER_SHADER, "ControllerVertex.glsl", "ControllerFragment.glsl");
        if (LOG) Log.w(TAG, "program[CONTROLLER_SHADER]=" + program[CONTROLLER_SHADER]);
		
        Uniforms.activePrIndex = -1; // Uniforms pointers will be reset in next useProgram()
        activeProgramIndex = -1; // Always reset in this case
 	}
    
    
    /**
     * GLSL sources keyed by file-like names; nothing is read from disk, and loadShaders looks
     * sources up by these exact keys.
     */
    private static Hashtable<String,String> shaderText = new Hashtable<String,String> ();
    
    /**
     * Runs once when the class is first used and fills shaderText; only the point-light pair
     * depends on a flag.
     */
    static
    {
    	// Main vertex shader. The normal is rotated by the model-view matrix with w=0 so
    	// translation is ignored, and texture coordinates are scaled then offset: uv (0.5,0.5)
    	// with texW=texH=0.5 and du=dv=0.25 gives (0.5,0.5). The eye-space position varying exists
    	// only when REFLECTED_LIGHTMAP is 0, matching the same condition in LeptonShader.glsl.
    	shaderText.put("VertexShader.glsl", "" 
    			+"precision highp float;\r\n"
    			+"attribute vec4 position;\r\n"
    			+"attribute vec2 uv;\r\n"
    			+"attribute vec3 norm;\r\n"
    			+"uniform mat4 modelViewMatrix;\r\n"
    			+"uniform mat4 modelViewProjectionMatrix;\r\n"
    			+"uniform float du, dv, texW, texH;\r\n"
    			+"varying vec2 texCoord;\r\n"
    			+"varying vec3 normal;\r\n"
    			+"#if !REFLECTED_LIGHTMAP\r\n"
    			+"varying vec4 fragPosition;\r\n"
    			+"#endif\r\n"
    			+" \r\n"
    			+"void main()\r\n"
    			+"{\r\n"
    			+"    gl_Position = modelViewProjectionMatrix * position;\r\n"
    			+"#if !REFLECTED_LIGHTMAP\r\n"
    			+"    fragPosition = modelViewMatrix * position;\r\n"
    			+"#endif\r\n"
    			+"    normal = (modelViewMatrix*vec4(norm.x,norm.y,norm.z,0.0)).xyz;\r\n"			
    			+"texCoord = vec2(du,dv) + uv*vec2(texW,texH);\r\n"
    			+"}\r\n");
    	
    	// Main fragment shader. Texture RGB is premultiplied by texture alpha times material
    	// alpha, and impliedAlpha then sets alpha to the largest RGB channel. When lit, the cube
    	// map's red channel scales diffuse: ambient 0.3, diffuse 0.8 and red 0.5 give min(0.3+0.4,
    	// 1.0) = 0.7, and ambient of 0.95 or more skips it. Green minus blue of the lookup, times
    	// material alpha, is added to RGB and its magnitude to alpha. DUMMY, VIEW_NORMALS and
    	// VIEW_DEPTH are fixed at 0 here; the other #if names come from preproc.
    	shaderText.put("LeptonShader.glsl" , ""
    			+"#extension GL_OES_EGL_image_external : require\r\n"
    			+"\r\n"
    			+"// Set relating var properly in vertex shader as well\r\n"
    			+"#define VAR_REFL_ALPHA 1\r\n"
    			+"\r\n"
    			+"//varying lowp vec4 colorVarying;\r\n"
    			+"#define DUMMY 0\r\n"
    			+"#define VIEW_NORMALS 0\r\n"
    			+"#define VIEW_DEPTH 0\r\n"
			   	+"// Have to use highp to avoid moires\r\n"
    			+"precision highp float;\r\n"
    			+"#define CHROME_BETA 0.6\r\n"
    			+"uniform vec4 color; // Material alpha is in color.a\r\n"
    			+"uniform bool isTextured;\r\n"
    			+"uniform bool isLit;\r\n"
    			+"uniform bool isFiltered;\r\n"
    			+"uniform bool hasAlphaTexture;\r\n"    			
    			+"uniform float ambient;\r\n"
    			+"uniform float diffuse;\r\n"
    			+"uniform sampler2D tex;\r\n"
    			+"uniform sampler2D alphaTex;\r\n"
    			+"uniform samplerCube cubeMap;\r\n"	
    			+"uniform sampler2D filterTex;\r\n"	
    			+"\r\n"
    			+"varying vec2 texCoord;\r\n"
    			+"varying vec3 normal; \r\n"
    			+"\r\n"
    			+"#if !REFLECTED_LIGHTMAP\r\n"
    			+"varying vec4 fragPosition;\r\n"
    			+"#endif\r\n"
    			+"\r\n"
    			+"uniform float ambientLightIntensity;\r\n"
    			+"\r\n"
    			+"#define diffuseLevel L.r\r\n"
    			+"#define specularLevel L.g\r\n"
    			+"#define chromeLevel L.b\r\n"
    			+"\r\n"
    			+"\r\n"
    			+"// Reflection\r\n"
    			+"uniform bool reflection;\r\n"
    			+"uniform bool gradient;\r\n"
    			+"\r\n"
    			+"#if VAR_REFL_ALPHA\r\n"
    			+"varying float reflectionAlpha;\r\n"
    			+"#else\r\n"
    			+"uniform vec4 reflectionPar;\r\n"
    			+"#endif\r\n"
    			+"\r\n"
    			+"uniform vec4 bgcolor;\r\n"
    			+"\r\n"
    			+"// DLDP\r\n"
    			+"uniform int isDLDP;\r\n"
    			+"uniform sampler2D outerDepthLayer;\r\n"
    			+"\r\n"
    			+"#define W 0.0009765625\r\n"
    			+"#define H 0.0013020833\r\n"
    			+"\r\n"
    			+"// Gradient\r\n"
    			+"\r\n"
    			+"uniform sampler2D gradientTex;\r\n"
    			+"uniform float frameWidthInv;\r\n"
    			+"uniform float frameHeightInv;\r\n"
    			+"uniform float fogNear; \r\n"
    			+"uniform float fogFar; \r\n"
    			+"uniform float fogZNear; \r\n"
    			+"uniform float fogZFar; \r\n"
    			+"\r\n"
    			+"uniform bool isVideo;\r\n"
    			+"uniform samplerExternalOES videoTex;\r\n"
    			+"uniform mat4 STMatrix;\r\n"
    			+"\r\n"
    			+"uniform bool impliedAlpha;\r\n"
		    	+"uniform bool blend;\r\n"
    			+"\r\n"
   				+"// INCLUDE UNIFORMS HERE\r\n"
    			+"\r\n"
    			+"void main()\r\n"
    			+"{\r\n"
    			+"#if DUMMY         \r\n"
    			+"    gl_FragColor = vec4( 1.0, 1.0, 0.0, 1.0);\r\n"
    			+"#else\r\n"
    			+"    vec4 currColor;\r\n"
    			+"    vec4 L;\r\n"
    			+"    if ( isTextured ) // Regular texture. Getting rid of isTextured doesn't provide any performance benefits\r\n"
    			+"    {\r\n"
    			+"    \tif ( isVideo )\r\n"
    			+"    \t{\r\n"
    			+"\t\t\tvec2 t = (STMatrix*vec4(clamp(texCoord.s,0.0,1.0), 1.0-clamp(texCoord.t,0.0,1.0), 0.0, 1.0)).st;\r\n"
    			+"//\t\t\tt.t = 1.0-t.t;\r\n"
    			+"    \t\tcurrColor.rgb = texture2D(videoTex, t).rgb;\r\n"
    			+"    \t\tcurrColor.a = 1.0;\r\n"
    			+"    \t}\r\n"
    			+"    \telse\r\n"
    			+"    \t{\r\n"
 	    		+"\t        currColor = texture2D(tex,texCoord);\r\n"
    			+"\t        currColor.rgb *= currColor.a*color.a;\r\n"
   			 	+"\t        if ( hasAlphaTexture )\r\n"
    			+"\t        {\r\n"
    			+"\t            currColor.a = texture2D(alphaTex,texCoord).r * color.a;\r\n"
    			+"\t        }\r\n"
    			+"\t        else\r\n"
    			+"\t        {\r\n"
    			+"\t        \tcurrColor.a *= color.a; \r\n"
    			+"\t        }\r\n"
    			+"   \t}\r\n"    			
    			+"    }\r\n"
    			+"    else\r\n"
    			+"        currColor = color;\r\n"
    			+"        \r\n"
    			+"\tif ( impliedAlpha )\r\n"
    			+"\t\tcurrColor.a = max(currColor.r,max(currColor.g,currColor.b)); // Imply alpha from RGB values\r\n"
    			+"        \r\n"
    			+"#if FILTERS         \r\n"
    			+"    if ( isFiltered )\r\n"
    			+"    {\r\n"
    			+"        currColor.r = texture2D( filterTex, vec2(currColor.r,0) ).r;\r\n"
    			+"        currColor.g = texture2D( filterTex, vec2(currColor.g,0) ).g;\r\n"
    			+"        currColor.b = texture2D( filterTex, vec2(currColor.b,0) ).b;\r\n"
    			+"    }\r\n"
    			+"#endif\r\n"
    			+"#if ISLIT\r\n"
    			+"#if USE_ISLIT_UNIFORM\r\n"
    			+"    if ( isLit )\r\n"
    			+"#endif    \r\n"
    			+"    {\r\n"
    			+"\t#if REFLECTED_LIGHTMAP\r\n"
    			+"\t\t#if NORMALIZE_NORMALS\r\n"
    			+"\t\t\t// This explicit normalization is only needed on Mali T-604 of Nexus 10\r\n"
    			+"        \tL = textureCube( cubeMap, normalize(normal) );\r\n"
    			+"\t\t#else\r\n"
    			+"        \tL = textureCube( cubeMap, normal );\r\n"
    			+"        #endif\r\n"
    			+"        \r\n"
    			+"\t\t#if DIFFUSE_IN_LIGHTMAP        \r\n"
    			+"    \t    currColor.rgb *=  diffuseLevel;\r\n"
    			+"        #else\r\n"
    			+"\t        currColor.rgb *=  min(ambient + diffuse*diffuseLevel, 1.0);\r\n"
    			+"\t\t#endif\r\n"
    			+"\t#else\r\n"
    			+"        if ( ambient<0.95 ) // If ambient component is too high no need to calculate diffuse. The sum will be higher than 1.0 anyway.\r\n"
    			+"        {\r\n"
    			+"            diffuseLevel = textureCube( cubeMap, normal ).r;\r\n"
    			+"            currColor.rgb *=  min(ambient + diffuse*diffuseLevel, 1.0);\r\n"
    			+"        }\r\n"
    			+"    #endif\r\n"
    			+"\t#if !REFLECTED_LIGHTMAP\r\n"
    			+"        vec3 eye = normalize(fragPosition.xyz);\r\n"
    			+"        L = textureCube( cubeMap, reflect(eye,normalize(normal)) );\r\n"
    			+"    #endif\r\n"
    			+"    \r\n"
    			+"        float sl = (specularLevel-chromeLevel)*color.a; // Fade specular/chrome effects when alpha<1\r\n"
    			+"        currColor.rgb += sl;\r\n"
    			+"        currColor.a = clamp( currColor.a+abs(sl), 0.0, 1.0);\r\n"
    			+"    }\r\n"
    			+"#endif\r\n"
    			+"\r\n"
    			+"// INCLUDE SHADERS HERE\r\n"
    			+"#if FOG \r\n"
    			+"\tfloat depth = gl_FragCoord.z*2.0 - 1.0; \r\n"
    			+"\tdepth = 2.0 * fogZNear * fogZFar / (fogZFar + fogZNear - depth * (fogZFar - fogZNear)); \r\n"
    			+"\tfloat relDepth = (depth-fogZNear/0.25)/(fogZFar/4.0-fogZNear/0.25); \r\n"
    			+"\trelDepth  /= 0.8; // Just heuristics, don't know why this is necessary. TODO \r\n"
    			+"\tfloat fogAlpha = 1.0 - clamp( (relDepth-fogNear)/(fogFar-fogNear), 0.0, 1.0); \r\n"
    			+"\t#if GRADIENT \r\n"
    			+"currColor.rgb = mix( texture2D( gradientTex, vec2( gl_FragCoord.x*frameWidthInv, gl_FragCoord.y*frameHeightInv ) ).rgb, currColor.rgb, fogAlpha )*currColor.a; \r\n"
    			+"\t#else \r\n"
    			+"currColor.rgb = mix( bgcolor.rgb, currColor.rgb, fogAlpha )*currColor.a; \r\n"
    			+"\t#endif \r\n"
    			+"\tif ( blend )\r\n"
 			   	+" \t{\r\n"
    			+" \t\tcurrColor.a *= fogAlpha; \r\n"
    			+" \t\tcurrColor.rgb *= fogAlpha; \r\n"
    			+" \t}\r\n"
    			+"#endif \r\n"
    			+"\r\n"
    			+"    gl_FragColor = currColor;\r\n"
    		    + "    \r\n"
    			+"    \r\n"
    			+"#if VIEW_NORMALS\r\n"
    			+"    vec3 n = normal;\r\n"
    			+"//    vec3 n = normalize(normal);\r\n"
    			+"    gl_FragColor.xyz = abs(n.xyz);\r\n"
    			+"    gl_FragColor.a = 1.0;\r\n"
    			+"#endif\r\n"
    			+" \r\n"
    			+"#if VIEW_DEPTH\r\n"
    			+"    gl_FragColor.r = gl_FragCoord.z;\r\n"
    			+"    gl_FragColor.g = gl_FragCoord.z;\r\n"
    			+"    gl_FragColor.b = gl_FragCoord.z;\r\n"
    			+"    gl_FragColor.a = 1.0;\r\n"
    			+"#endif\r\n"
    			+"\r\n"
    			+"//\t\tfloat w = textureCube( cubeMap, normal ).r;\r\n"
    			+"//        gl_FragColor = vec4(w,w,w,1.0);\r\n"
    			+"\r\n"
    			+"//    gl_FragColor.r = texCoord.s;\r\n"
    			+"//    gl_FragColor.g = texCoord.t;\r\n"
    			+"//    gl_FragColor.b = 0.0;\r\n" 
    			+"\r\n"
    			+"#endif\r\n"
    			+"}\r\n");
    	
    	// Reflection vertex shader. screenPosition maps NDC into 0..1 by halving and adding 0.5,
    	// for sampling the gradient. fragPosition is eye-space height normalised by minY and
    	// rangeY: minY=-1, rangeY=4 and y=1 give 0.5. The normal passes through untransformed.
    	shaderText.put("ReflectionVertex.glsl" , "" 
    			+"precision highp float; \r\n"
	    		+"attribute vec4 position; \r\n"
	    		+"attribute vec2 uv; \r\n"
	    		+"attribute vec3 norm; \r\n"
	    		+"uniform mat4 reflectionModelViewProjectionMatrix; \r\n"
	    		+"uniform mat4 modelViewMatrix;\r\n"
	    		+"uniform float du, dv; \r\n"
	    		+"uniform float minY, rangeY; \r\n"
	    		+"varying vec2 texCoord; \r\n"
	    		+"varying vec3 normal; \r\n"
	    		+"varying float fragPosition; \r\n"
	    		+"varying vec2 screenPosition; \r\n"
	    		+"void main() \r\n"
	    		+"{ \r\n"
	    		+"    vec4 scrP; \r\n"
	    		+"    gl_Position = scrP = reflectionModelViewProjectionMatrix * position; \r\n"
	    		+"    screenPosition = scrP.xy/scrP.w*0.5+0.5; \r\n"
	    		+"    float y = (modelViewMatrix*position).y; \r\n"
	    		+"    fragPosition = (y-minY)/rangeY; \r\n"
	    		+"    texCoord = uv + vec2(du,dv); \r\n"
	    		+"    normal = norm; \r\n"
	    		+"} \r\n");
    	
    	
        // Reflection fragment shader. reflectionPar (-1, 1, 0.8) at height 0.25 gives clamp(0.75,
        // 0, 0.8) = 0.75, squared to 0.5625, the share of surface colour mixed over background or
        // gradient. Fog linearises window depth as in LeptonShader.glsl: fogZNear=1, fogZFar=100
        // and depth 0.5 give 200/101 ≈ 1.98, then relDepth = (1.98-4)/(25-4)/0.8 ≈ -0.12, clamped
        // to fog factor 0, so no fog; the main shader stores the complement and also multiplies
        // RGB by alpha. Alpha is always 1.
        shaderText.put("ReflectionFragment.glsl" , "" 
        		+"precision highp float; \r\n"
        		+"uniform vec4 color; // Material alpha is in color.a \r\n"
        		+"uniform bool isFiltered; \r\n"
        		+"uniform sampler2D tex; \r\n"
        		+"uniform sampler2D filterTex; \r\n"
        		+"uniform bool gradient; \r\n"
        		+"uniform vec4 reflectionPar; \r\n"
        		+"uniform vec4 bgcolor; \r\n"
        		+"uniform sampler2D gradientTex; \r\n"
        		+"uniform float frameWidthInv; \r\n"
        		+"uniform float frameHeightInv; \r\n"
        		+"uniform float fogNear; \r\n"
        		+"uniform float fogFar; \r\n"
        		+"uniform float fogZNear; \r\n"
        		+"uniform float fogZFar; \r\n"
        		+"varying vec2 texCoord; \r\n"
        		+"varying vec3 normal; \r\n"
        		+"varying float fragPosition; \r\n"
        		+"varying vec2 screenPosition; \r\n"
        		+"void main() \r\n"
        		+"{ \r\n"
        		+"    vec4 currColor; \r\n"
        		+"    vec3 L; \r\n"
        		+"    currColor = texture2D(tex,texCoord) * color ; // TODU check for white texture for untextured. // Pre-multiply by alpha. If it is untextured material texture2D(tex,texCoord)==[1,1,1,1] \r\n"
        		+"#if FILTERS \r\n"
        		+"    if ( isFiltered ) \r\n"
        		+"    { \r\n"
        		+"        currColor.r = texture2D( filterTex, vec2(currColor.r,0) ).r; \r\n"
        		+"        currColor.g = texture2D( filterTex, vec2(currColor.g,0) ).g; \r\n"
        		+"        currColor.b = texture2D( filterTex, vec2(currColor.b,0) ).b; \r\n"
        		+"    } \r\n"
        		+"#endif \r\n"
        		+"    float reflectionAlpha = clamp( reflectionPar.x*fragPosition + reflectionPar.y , 0.0, reflectionPar.z ); \r\n"
        		+"    reflectionAlpha *= reflectionAlpha; \r\n"
        		+"    #if GRADIENT \r\n"
            	+"    \tcurrColor.rgb = mix( texture2D( gradientTex, screenPosition ).rgb, currColor.rgb, reflectionAlpha ); \r\n"
        		+"\t#else \r\n"
        		+"       currColor.rgb = mix( bgcolor.rgb, currColor.rgb, reflectionAlpha ); \r\n"
        		+"\t#endif \r\n"
     		   	+"#if FOG \r\n"
    			+"\tfloat depth = gl_FragCoord.z*2.0 - 1.0; \r\n"
    			+"\tdepth = 2.0 * fogZNear * fogZFar / (fogZFar + fogZNear - depth * (fogZFar - fogZNear)); \r\n"
    			+"\tfloat relDepth = (depth-fogZNear/0.25)/(fogZFar/4.0-fogZNear/0.25); \r\n"
    			+"\trelDepth  /= 0.8; // Just heuristics, don't know why this is necessary. TODO \r\n"
    			+"\tfloat fogAlpha = clamp( (relDepth-fogNear)/(fogFar-fogNear), 0.0, 1.0); \r\n"
    			+"\t#if GRADIENT \r\n"
    			+"\t\tcurrColor.rgb = mix( texture2D( gradientTex, screenPosition ).rgb, currColor.rgb, 1.0-fogAlpha ); \r\n"
    			+"\t#else \r\n"
    			+"\t\tcurrColor.rgb = mix( bgcolor.rgb, currColor.rgb, 1.0-fogAlpha ); \r\n"
    			+"\t#endif \r\n"
    			+"#endif \r\n"
        		+"\tgl_FragColor.rgb = currColor.rgb; \r\n"
        		+"    gl_FragColor.a = 1.0; \r\n"
        		+"} \r\n");
    	
    	
    	// Depth vertex shader: eye-space z is normalised over minZ..maxZ and written to colour.
    	// Without ACCU_MEASURE it sits in blue; with it, the value times 15 is split into whole
    	// steps in green and the fraction in blue, e.g. 0.5 gives 7.5, green 7/15 ≈ 0.467, blue
    	// 0.5, and green + blue/15 recovers 0.5.
    	shaderText.put("DepthVertex.glsl", "" 
    			+"precision highp float;\r\n"
    			+" \r\n"
    			+"attribute vec4 position;\r\n"
    			+"uniform mat4 modelViewProjectionMatrix;\r\n"
    			+"uniform mat4 modelViewMatrix;\r\n"
    			+"\r\n"
    			+"uniform float minZ;\r\n"
    			+"uniform float maxZ;\r\n"
    			+"varying vec4 depthColor;\r\n"
    			+"  \r\n"
    			+"void main()\r\n"
    			+"{\r\n"
    			+"\tgl_Position = modelViewProjectionMatrix * position;\r\n"
    			+"    vec4 pos = modelViewMatrix * position;\r\n"
    			+"#if ACCU_MEASURE\r\n"
    			+"    float d = (pos.z-minZ)/(maxZ-minZ);\r\n"
    			+"    d *= 15.0;\r\n"
    			+" //   int intd = int(d*255.0);\r\n"
    			+"    \r\n"
    			+"    float d0 = floor(d)/15.0;\r\n"
    			+"    float d1 = fract(d);\r\n"
    			+"    depthColor = vec4(0.0,d0,d1,0.0);\r\n"
    			+"#else\r\n"
    			+"    depthColor = vec4(0.0,0.0,(pos.z-minZ)/(maxZ-minZ),0.0);\r\n"
    			+"#endif\r\n"
    			+"}\r\n");
    	
    	// Writes the interpolated depth colour unchanged.
    	shaderText.put("DepthFragment.glsl", "" 
    			+"precision highp float;\r\n"
    			+"varying vec4 depthColor;\r\n"
    			+"void main()\r\n"
    			+"{ \r\n"
    			+"    gl_FragColor = depthColor;\r\n"
    			+"} \r\n");
    	
        // Positions go through the MVP matrix and uv is shifted by texDU/texDV without scaling.
        shaderText.put( "TextureVertex.glsl" , "" 
        		+"attribute vec4 position;\r\n"
        		+"attribute vec2 uv;\r\n"
        		+"uniform mat4 modelViewProjectionMatrix;\r\n"
        		+"uniform float texDU, texDV;\r\n"
        		+"varying vec2 texCoord;\r\n"
        		+"\r\n"
        		+"void main()\r\n"
        		+"{\r\n"
        		+"    gl_Position = modelViewProjectionMatrix * position;\r\n"
        		+"    texCoord = uv+vec2(texDU,texDV);\r\n"
        		+"}\r\n");
  
        // Tints the sampled texel by texColor in all four channels, so texColor.a also scales the
        // output alpha.
        shaderText.put( "TextureFragment.glsl" , "" 
        		+"precision highp float;\r\n"
        		+"varying vec2 texCoord;\r\n"
        		+"uniform sampler2D textureTex;\r\n"
        		+"uniform vec4 texColor;\r\n"
        		+"void main()\r\n"
        		+"{\r\n"
        		+"    gl_FragColor = texture2D(textureTex, texCoord)*texColor;\r\n"
        		+"}\r\n");
  
        // Positions are used directly as clip coordinates with no matrix.
        shaderText.put( "TangoVertex.glsl" , "" 
        		+ "precision highp float;\r\n"
        		+ "attribute vec4 position;\r\n"
        		+ "attribute vec2 uv;\r\n"
        		+ "varying vec2 texCoord;\r\n"
        		+ "\r\n"
        		+ "void main()\r\n"
        		+ "{\r\n"
        		+ "    gl_Position =  position;\r\n"
        		+ "    texCoord = uv;\r\n"
        		+ "}\r\n");

        // Samples the external image with t flipped and multiplies all four channels by alpha, so
        // alpha 0.5 halves both colour and alpha.
        shaderText.put("TangoFragment.glsl", ""
        		+ "#extension GL_OES_EGL_image_external : require\r\n"
        		+ "precision highp float;\r\n"
        		+ "uniform samplerExternalOES tangoTexture;\r\n"
        		+ "uniform float alpha;\r\n"
        		+ "varying vec2 texCoord;\r\n"
        		+ "void main() {\r\n"
        		+ "  gl_FragColor = texture2D(tangoTexture,vec2(texCoord.s,1.0-texCoord.t))*alpha;\r\n"
        		+ "//  gl_FragColor = vec4(1.0,0.0,0.0,1.0);\r\n"
        		+ "}");
 
        // Positions are used directly as clip coordinates, and v_TexCoord holds the coordinate
        // with y flipped.
        shaderText.put("TangoDepthVertex.glsl", ""
                + "attribute vec4 a_Position;\n"
                + "attribute vec2 a_TexCoord;\n"
                + "varying vec2 v_TexCoord;\n"
                + "void main() {\n"
                + "  v_TexCoord = vec2(a_TexCoord.x,1.0-a_TexCoord.y);\n"
                + "  gl_Position = a_Position;\n"
                + "}");
        
        // Maps sampled depth to grey with nearer values brighter: near 0.5, far 4.5 and depth 1.5
        // give (1.5-0.5)/4 = 0.25, so grey 0.75. The t flip here cancels the vertex shader's flip,
        // so sampling uses the original coordinate. A depth of exactly 0 gives black.
        shaderText.put("TangoDepthFragment.glsl", ""
                + "precision mediump float;\n"
                + "varying vec2 v_TexCoord;\n"
                + "uniform sampler2D depthTexture;\n"
                + "uniform float near;\n"
                + "uniform float far;\n"
                + "void main() {\n"
                + "  float depth = texture2D(depthTexture,vec2(v_TexCoord.s,1.0-v_TexCoord.t)).r;\n"
                + "  float color = (depth-near)/(far-near);\n"
                + "  color = 1.0 - clamp( color, 0.0, 1.0 );\n"
                + "  if ( depth==0.0 ) \n"
                + "      gl_FragColor = vec4( 0.0, 0.0, 0.0, 1.0 );\n"
                + "  else  \n"
                + "      gl_FragColor = vec4( color, color, color, 1.0 );\n"
                + "}");

        // Samples the external video texture at the interpolated coordinate as is; unlike the
        // video path of LeptonShader.glsl, no STMatrix is applied.
        shaderText.put("VideoFragment.glsl", ""
                + "#extension GL_OES_EGL_image_external : require\r\n"
                + "precision mediump float;\r\n"
                + "varying vec2 texCoord;\r\n"
                + "uniform samplerExternalOES videoTex;\r\n"
                + "\r\n"
                + "void main()\r\n"
                + "{\r\n"
                + "    gl_FragColor = texture2D(videoTex, texCoord);\r\n"
                + "}\r\n"
                + "\r\n"
                + "\r\n");

        // Transforms positions only; no other attribute is read.
        shaderText.put("ShadowVertex.glsl", ""
                + "attribute vec4 position;\r\n"
                + "uniform mat4 modelViewProjectionMatrix;\r\n"
                + "void main()\r\n"
                + "{\r\n"
                + "     gl_Position = modelViewProjectionMatrix * position;\r\n"
                + "}\r\n");

        // Writes one constant colour for every fragment.
        shaderText.put("ShadowFragment.glsl", ""
                + "void main()\r\n"
                + "{\r\n"
                + "     gl_FragColor = vec4(0.5, 1.0, 1.0, 1.0 );\r\n"
                + "}\r\n");

        // Floor vertex shader: the position is taken into shadow-map space by
        // shadowTransformMatrix with s,t divided by w, then eight sample points around it are
        // packed two per varying (st and pq). Horizontal offsets are distinct odd multiples of
        // rad/7 and vertical ones three times that, so no two points share a row or column.
        shaderText.put("FloorVertex.glsl", ""
                + "precision mediump float; \r\n"
                + "attribute vec4 position; \r\n"

                + "uniform mat4 modelViewProjectionMatrix; \r\n"
                + "uniform mat4 shadowTransformMatrix; \r\n"

                + "varying vec4 shadowCoord0; \r\n"
                + "varying vec4 shadowCoord1; \r\n"
                + "varying vec4 shadowCoord2; \r\n"
                + "varying vec4 shadowCoord3; \r\n"

                + "const float v = 0.047; // (12.0/255.0) \r\n"
                + "const float rad = 0.005; \r\n"
                + "const float multiplier = v/8.0; \r\n"
                + "const float rad1 = rad/7.0; \r\n"
                + "const float rad3 = rad1*3.0; \r\n"
                + "const float rad5 = rad1*5.0; \r\n"
                + "const float rad7 = rad1*7.0; \r\n"
                + "const float trad1 = 3.0*rad1; \r\n"
                + "const float trad3 = 3.0*rad3; \r\n"
                + "const float trad5 = 3.0*rad5; \r\n"
                + "const float trad7 = 3.0*rad7; \r\n"

                + "void main () \r\n"
                + "{ \r\n"
                + "    vec4 coord = shadowTransformMatrix*position; \r\n"
                + "    coord.st = coord.st/coord.w; \r\n"

                + "    shadowCoord0.st = vec2( coord.s-rad7, coord.t-trad1); \r\n"
                + "    shadowCoord0.pq = vec2( coord.s+rad3, coord.t+trad7 ); \r\n"
                + "    shadowCoord1.st = vec2(  coord.s+rad7, coord.t-trad7); \r\n"
                + "    shadowCoord1.pq = vec2( coord.s+rad1, coord.t-trad3 ); \r\n"
                + "    shadowCoord2.st = vec2( coord.s-rad1, coord.t+trad3); \r\n"
                + "    shadowCoord2.pq = vec2( coord.s+rad5, coord.t+trad1 ); \r\n"
                + "    shadowCoord3.st = vec2( coord.s-rad3, coord.t-trad5); \r\n"
                + "    shadowCoord3.pq = vec2( coord.s-rad5, coord.t+trad5 ); \r\n"

                + "    gl_Position = modelViewProjectionMatrix * position; \r\n"
                + "} \r\n");

        // Three shadow-map reads are summed first; only if that sum is above 0 are the other five
        // added and the total scaled by multiplier and shadowFadingAlpha, so fully lit areas cost
        // three reads. Eight reads of 1.0 give 8 × 0.005875 = 0.047 before fading. Output is black
        // with that value as alpha. SOLID set to 1 instead shows yellow where the first sample is
        // 0 and grey elsewhere.
        shaderText.put("FloorFragment.glsl", ""
                + "#define SOLID 0 \r\n"
                + "precision mediump float; \r\n"
                + "uniform sampler2D shadowMap; \r\n"

                + "varying vec4 shadowCoord0; \r\n"
                + "#if !SOLID \r\n"
                + "uniform float shadowFadingAlpha; \r\n"
                + "varying vec4 shadowCoord1; \r\n"
                + "varying vec4 shadowCoord2; \r\n"
                + "varying vec4 shadowCoord3; \r\n"
                + "const float v = 0.047; // (12.0/255.0) \r\n"
                + "const float multiplier = 0.005875; // v/8.0; \r\n"
                + "#endif \r\n"

                + "void main () \r\n"
                + "{ \r\n"
                + "#if !SOLID \r\n"
                + "\tfloat sh = \r\n"
                + "                 texture2D( shadowMap, shadowCoord0.st ).r \r\n"
                + "               + texture2D( shadowMap, shadowCoord0.pq ).r \r\n"
                + "               + texture2D( shadowMap, shadowCoord1.st ).r; \r\n"

                + "\tif ( sh > 0.0 ) \r\n"
                + "\t{ \r\n"
                + "     \t sh = ( sh + texture2D( shadowMap, shadowCoord1.pq ).r \r\n"
                + "               + texture2D( shadowMap, shadowCoord2.st ).r \r\n"
                + "               + texture2D( shadowMap, shadowCoord2.pq ).r \r\n"
                + "               + texture2D( shadowMap, shadowCoord3.st ).r \r\n"
                + "               + texture2D( shadowMap, shadowCoord3.pq ).r )*multiplier*shadowFadingAlpha; \r\n"
                + "    }  \r\n"

                + "\tgl_FragColor = vec4(0.0,0.0,0.0,sh); \r\n"
                + "#else \r\n"
                + "\tif ( texture2D(shadowMap, shadowCoord0.st).r==0.0 ) \r\n"
                + "\t    gl_FragColor = vec4(1.0,1.0,0.0,1.0); \r\n"
                + "\telse \r\n"
                + "\t    gl_FragColor = vec4(0.5,0.5,0.5,1.0); \r\n"
                + "#endif \r\n"
                + "} \r\n");

        // Forces w to 1 whatever the attribute holds and draws each point 10 pixels wide.
        shaderText.put("FeatureVertex.glsl", ""
        		+ "precision mediump float; \n"
                + "attribute vec4 position;\r\n"
                + "uniform mat4 modelViewProjectionMatrix;\r\n"
                + "void main()\r\n"
                + "{\r\n"
                + "     gl_Position = modelViewProjectionMatrix * vec4(position.xyz,1.0);\r\n"
                + "    gl_PointSize = 10.0;\r\n"
                + "}\r\n");

        // Fills every point with the uniform colour.
        shaderText.put("FeatureFragment.glsl", ""
                + "precision mediump float; \n"
                + "uniform vec4 color;\r\n"
                + "void main()\r\n"
                + "{\r\n"
                + "     gl_FragColor = color; // Chartreuse color\r\n"
                + "}\r\n");


        // uv is treated as a point (z 0, w 1) before uvTransform, so that matrix can translate as
        // well as scale the coordinates.
        shaderText.put("ImageBGVertex.glsl", ""
        		+ "precision mediump float; \n"
                + "attribute vec4 position; \n"
                + "attribute vec2 uv; \n"
                + "uniform mat4 modelViewProjectionMatrix; \n"
                + " uniform mat4 uvTransform; \n"
                + " varying vec2 texCoord; \n"
                + "void main() \n"
                + "{ \n"
                + "gl_Position =  modelViewProjectionMatrix*position; \n"
                + "texCoord = (uvTransform * vec4(uv.s, uv.t, 0.0, 1.0)).st; \n"
                + "} \n");


        // Cross-fades two textures: alpha 0 shows primaryTex only, 1 only secondaryTex, 0.25 three
        // parts primary to one part secondary.
        shaderText.put("ImageBGFragment.glsl", ""
        		+ "precision mediump float; \n"
                + "varying vec2 texCoord; \n"
                + "uniform sampler2D primaryTex; \n"
                + "uniform sampler2D secondaryTex; \n"
                + "uniform float alpha; \n"
                + "void main() \n"
                + "{ \n"
                + "vec4 primary = texture2D(primaryTex, texCoord); \n"
                + "vec4 secondary = texture2D(secondaryTex, texCoord); \n"
                + "gl_FragColor = mix(primary, secondary, alpha); \n"
                + "} \n");

        // FAST_POINT_LIGHTS is read only here, once, when the class initializes. Nothing
        // assigns it, so it is false at this point and the four-light variant below is stored.
        // Setting it later does not change the text already in shaderText.
        if ( FAST_POINT_LIGHTS )
        {
	        // Per-vertex variant: directions and distances to the first six entries of
	        // pointLight[7] are computed per vertex and interpolated. Distance is divided by
	        // distScale and clamped to 1..100, e.g. length 20 with distScale 4 gives 5.
	        shaderText.put("PointLightVertex.glsl", ""
	        		+ "precision highp float; \n"
	                + "attribute vec4 position; \n"
	                + "attribute vec2 uv; \n"
	                + "attribute vec3 norm; \n"
	                + "uniform mat4 modelViewMatrix; \n"
	                + "uniform mat4 modelViewProjectionMatrix; \n"
	                + "uniform mat4 normalMatrix; \n"
	                + "varying vec2 texCoord; \n"
	                + "varying vec3 normal; \n"
	                + "uniform vec3 pointLight[7]; \n"
	                + "uniform float distScale; \n"
	                + "varying vec3 dir0; \n"
	                + "varying float dist0; \n"
	                + "varying vec3 dir1; \n"
	                + "varying float dist1; \n"
	                + "varying vec3 dir2; \n"
	                + "varying float dist2; \n"
	                + "varying vec3 dir3; \n"
	                + "varying float dist3; \n"
	                + "varying vec3 dir4; \n"
	                + "varying float dist4; \n"
	                + "varying vec3 dir5; \n"
	                + "varying float dist5; \n"
	                + "void main() \n"
	                + "{ \n"
	                + "\tgl_Position = modelViewProjectionMatrix * position; \n"
	                + "\tnormal = (normalMatrix*vec4(norm.x,norm.y,norm.z,0.0)).xyz; \n"
	                + "\ttexCoord = uv; \n"
	                + "\tvec4 fragPosition = modelViewMatrix * position; \n"
	                + "\tdir0 = pointLight[0]-fragPosition.xyz; \n"
	                + "\tdist0 = clamp(length(dir0)/distScale,1.0,100.0); \n"
	                + "\tdir1 = pointLight[1]-fragPosition.xyz; \n"
	                + "\tdist1 = clamp(length(dir1)/distScale,1.0,100.0); \n"
	                + "\tdir2 = pointLight[2]-fragPosition.xyz; \n"
	                + "\tdist2 = clamp(length(dir2)/distScale,1.0,100.0); \n"
	                + "\tdir3 = pointLight[3]-fragPosition.xyz; \n"
	                + "\tdist3 = clamp(length(dir3)/distScale,1.0,100.0); \n"
	                + "\tdir4 = pointLight[4]-fragPosition.xyz; \n"
	                + "\tdist4 = clamp(length(dir4)/distScale,1.0,100.0); \n"
	                + "\tdir5 = pointLight[5]-fragPosition.xyz; \n"
	                + "\tdist5 = clamp(length(dir5)/distScale,1.0,100.0); \n"
	                + "} \n");

	        // Sums each light's clamped cosine divided by its distance term, then scales colour by
	        // clamp(ambientPointLight + pointLightIntensity*sum, 0, 1); alpha is forced to 1.
	        shaderText.put("PointLightFragment.glsl", ""
	        		+ "precision highp float; \n"
	                + "uniform vec4 color; // Material alpha is in color.a \n"
	                + "uniform float ambientPointLight; \n"
	                + "uniform float pointLightIntensity; \n"
	                + "uniform sampler2D tex; \n"
	                + "varying vec2 texCoord; \n"
	                + "varying vec3 normal; \n"
	                + "uniform bool isTextured; \n"
	                + "varying vec3 dir0; \n"
	                + "varying float dist0; \n"
	                + "varying vec3 dir1; \n"
	                + "varying float dist1; \n"
	                + "varying vec3 dir2; \n"
	                + "varying float dist2; \n"
	                + "varying vec3 dir3; \n"
	                + "varying float dist3; \n"
	                + "varying vec3 dir4; \n"
	                + "varying float dist4; \n"
	                + "varying vec3 dir5; \n"
	                + "varying float dist5; \n"
	                + "void main() \n"
	                + "{ \n"
	                + "\tvec4 currColor; \n"
	                + "\tif ( isTextured ) \n"
	                + "\t\tcurrColor = texture2D(tex,texCoord)*color; \n"
	                + "\telse \n"
	                + "\t\tcurrColor = color;  \n"
	                + "\tfloat sum = 0.0; \n"
	                + "\tvec3 n; \n"
	                + "\tvec3 dir; \n"
	                + "\tn = normalize(normal); \n"
	                + "\t\tdir = normalize(dir0); \n"
	                + "\t\tsum += clamp( dot(dir,n)/dist0, 0.0, 1.0); \n"
	                + "\t\tdir = normalize(dir1); \n"
	                + "\t\tsum += clamp( dot(dir,n)/dist1, 0.0, 1.0); \n"
	                + "\t\tdir = normalize(dir2); \n"
	                + "\t\tsum += clamp( dot(dir,n)/dist2, 0.0, 1.0); \n"
	                + "\t\tdir = normalize(dir3); \n"
	                + "\t\tsum += clamp( dot(dir,n)/dist3, 0.0, 1.0); \n"
	                + "\t\tdir = normalize(dir4); \n"
	                + "\t\tsum += clamp( dot(dir,n)/dist4, 0.0, 1.0); \n"
	                + "\t\tdir = normalize(dir5); \n"
	                + "\t\tsum += clamp( dot(dir,n)/dist5, 0.0, 1.0); \n"
	                + "\tcurrColor.rgb *= clamp( (ambientPointLight+pointLightIntensity*sum), 0.0, 1.0 ); \n"
	                + "\tcurrColor.a = 1.0; \n"
	                + "\tgl_FragColor = currColor; \n"
	                + "} \n");
        }
        else
        {
	        // Per-fragment variant: only the eye-space position and normal are passed on, and the
	        // fragment shader does all light maths.
	        shaderText.put("PointLightVertex.glsl" , ""
	        		+ "precision highp float; \n"
	                + "attribute vec4 position; \n"
	                + "attribute vec2 uv; \n"
	                + "attribute vec3 norm; \n"
	                + "uniform mat4 modelViewMatrix; \n"
	                + "uniform mat4 modelViewProjectionMatrix; \n"
	                + "uniform mat4 normalMatrix; \n"
	                + "varying vec2 texCoord; \n"
	                + "varying vec3 normal; \n"
	                + "varying vec4 fragPosition; \n"
	                + "void main() \n"
	                + "{ \n"
	                + "\tgl_Position = modelViewProjectionMatrix * position; \n"
	                + "\tfragPosition = modelViewMatrix * position; \n"
	                + "\tnormal = (normalMatrix*vec4(norm.x,norm.y,norm.z,0.0)).xyz; \n"
	                + "\ttexCoord = uv; \n"
	                + "} \n");

	        // Sums four lights from pointLight[10]; here distance is multiplied by distScale
	        // rather than divided, so the same uniform value attenuates differently than in the
	        // other variant. A light straight along the normal at length 5 with distScale 0.5 adds
	        // 1/2.5 = 0.4; ambient 0.2 and intensity 1 then give a factor of 0.6. Alpha is forced
	        // to 1.
	        shaderText.put("PointLightFragment.glsl" , ""
	        		+ "precision highp float; \n"
	                + "uniform vec4 color; // Material alpha is in color.a \n"
	                + "uniform float ambientPointLight; \n"
	                + "uniform float pointLightIntensity; \n"
	                + "uniform float distScale; \n"
	                + "uniform sampler2D tex; \n"
	                + "varying vec2 texCoord; \n"
	                + "varying vec3 normal; \n"
	                + "varying vec4 fragPosition; \n"
	                + "uniform vec3 pointLight[10]; \n"
	                + "uniform bool isTextured; \n"
	                + "void main() \n"
	                + "{ \n"
	                + "\tvec4 currColor; \n"
	                + "\tif ( isTextured ) \n"
	                + "\t\tcurrColor = texture2D(tex,texCoord)*color; \n"
	                + "\telse \n"
	                + "\t\tcurrColor = color;  \n"
	                + "\tfloat sum = 0.0; \n"
	                + "\tvec3 n; \n"
	                + "\tvec3 dir; \n"
	                + "\tvec3 pos; \n"
	                + "\tn = normalize(normal); \n"
	                + "\t\tpos = fragPosition.xyz; \n"
	                + "\t\tdir = pointLight[0]-pos; \n"
	                + "\t\tsum += max(dot(normalize(dir),n),0.0)/clamp(length(dir)*distScale,1.0,100.0); \n"
	                + "\t\tdir = pointLight[1]-pos; \n"
	                + "\t\tsum += max(dot(normalize(dir),n),0.0)/clamp(length(dir)*distScale,1.0,100.0); \n"
	                + "\t\tdir = pointLight[2]-pos; \n"
	                + "\t\tsum += max(dot(normalize(dir),n),0.0)/clamp(length(dir)*distScale,1.0,100.0); \n"
	                + "\t\tdir = pointLight[3]-pos; \n"
	                + "\t\tsum += max(dot(normalize(dir),n),0.0)/clamp(length(dir)*distScale,1.0,100.0); \n"
	                + "\tcurrColor.rgb *= clamp( (ambientPointLight+pointLightIntensity*sum), 0.0, 1.0 ); \n"
	                + "\tcurrColor.a = 1.0; \n"
	                + "\tgl_FragColor = currColor; \n"
	                + "} \n");
        }
        
        // Normals go through the 3×3 normalTransform and positions through the MVP matrix.
        shaderText.put("ControllerVertex.glsl", ""
        		+ "precision highp float; \n"
                + "attribute vec4 position; \n"
                + "attribute vec2 uv; \n"
                + "attribute vec3 norm;\r\n"
                + "uniform mat4 modelViewProjectionMatrix; \n"
                + " uniform mat3 normalTransform; \n"
                + " varying vec2 texCoord; \n"
                + "varying vec3 normal; \n"
                + "void main() \n"
                + "{ \n"
                + "\tgl_Position =  modelViewProjectionMatrix*position; \n"
                + "\ttexCoord = uv; \n"
                + "\tnormal = normalTransform*norm; \n"
                + "} \n");


        // Adds a fixed highlight: the constant eye direction reflected about the normal is
        // compared with a constant light direction, and spec*d² is added to RGB, e.g. d=0.5 adds
        // 0.075. Texture alpha is kept as sampled.
        shaderText.put("ControllerFragment.glsl", ""
        		+ "precision mediump float; \n"
                + "varying vec2 texCoord; \n"
                + "varying vec3 normal; \n"
                + "uniform sampler2D primaryTex; \n"
                + "const vec3 eye = vec3( 0.0, 0.0, -1.0 );\n"
                + "const vec3 light = vec3( -1.0, -2.0, -1.0 );\n"
                + "const float spec = 0.3;\n"
                + "void main() \n"
                + "{ \n"
                + "vec4 color = texture2D(primaryTex, texCoord); \n"
                + "vec3 reflectDir = reflect( eye, normalize(normal) ); \n"
                + "float d = max( dot( reflectDir, normalize(light) ), 0.0 ); \n"
                + "color.rgb += spec*pow(d,2.0); \n"
                + "gl_FragColor = color; \n"
                + "} \n");

}
    
    /**
     * Builds the source that gets compiled: the "#version 100" line first, then one #define per
     * preproc entry in the Hashtable's unspecified order, then the stored text. When
     * post-processing is on, the whole string, version line and defines included, goes through
     * ShaderPostProc.addPostShaders, which receives the INCLUDE marker comments still in the main
     * shader. Any exception is logged with the file name and an empty string is returned.
     */
    private static String getShaderText( String file )
    {
        try
        {
        	String text = shaderText.get(file);
        	String all = "";
        	all += "#version 100\n";
        	
        	// Order of the defines does not matter since each name occurs once, but they must come
        	// before the shader text so its #if tests see them.
        	Enumeration<String> keys = preproc.keys();
        	while( keys.hasMoreElements() ) 
        	{
        		String next = keys.nextElement();
        		all += "#define "+next+" "+preproc.get(next)+"\n";
        	}
        	all += text;
        	
        	if ( Lepton.POST_PROC_SHADERS )
        	{
        		all = ShaderPostProc.addPostShaders( all );
        	}
        		
        	return all;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception on reading shader " + file);
        }
        return "";
    }
    
    /**
     * Creates a program, compiles both sources, attaches them and binds fixed attribute locations
     * before linking: position to 0 for every program, uv to 1 and norm to 2 only for the programs
     * listed, so drawing code for those programs must feed these attributes through slots 0, 1 and
     * 2. The handle is returned even when linking fails; only the log records it.
     */
    public static int loadShaders(int whichProgram, String vertexFileName, String fragmentFileName)
    {
        int program;
        program = GLES20.glCreateProgram();
        
       	// Both sources are built before either is compiled, so both see the same preproc state.
       	String vsSrc = getShaderText(vertexFileName);
        String fsSrc = getShaderText(fragmentFileName);
        
        int vsh = compileShader(vsSrc, GLES20.GL_VERTEX_SHADER);
        int fsh = compileShader(fsSrc, GLES20.GL_FRAGMENT_SHADER);
        GLES20.glAttachShader(program, vsh);
        GLES20.glAttachShader(program, fsh);
        
        // Bind attribute must be before linking happened but after shaders attached
        GLES20.glBindAttribLocation(program, 0, "position");
        // Programs left out here get no uv binding, so GL assigns that attribute's location at
        // link time if the shader declares one.
        if ( whichProgram==MAIN_SHADER || whichProgram==TEXTURE_SHADER || whichProgram==REFLECTION_SHADER ||
                whichProgram==TANGO_SHADER || whichProgram==IMAGEBG_SHADER || whichProgram==POINT_LIGHT_SHADER 
                || whichProgram==CONTROLLER_SHADER )
            GLES20.glBindAttribLocation(program, 1, "uv");
        if ( whichProgram==MAIN_SHADER ||  whichProgram==REFLECTION_SHADER || whichProgram==POINT_LIGHT_SHADER 
                || whichProgram==CONTROLLER_SHADER )
            GLES20.glBindAttribLocation(program, 2, "norm");

        GLES20.glLinkProgram(program);
        // Flagged for deletion, the shaders stay attached until the program itself is deleted
        GLES20.glDeleteShader(vsh);
        GLES20.glDeleteShader(fsh);
        
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);

        // Link failures are logged even with LOG off.
        if (LOG || linkStatus[0]!=GLES20.GL_TRUE)
        	Log.w( TAG, "Shader "+program+" Link Status = " + ((linkStatus[0]==GLES20.GL_TRUE) ? "OK" : "Error") );

        // The program info log is written whenever GL returns one, including on success.
        String strInfoLog = GLES20.glGetProgramInfoLog(program);
        if(strInfoLog != null)
            Log.w(TAG, strInfoLog);
        
        return program;
    }
    
    /**
     * Compiles one shader and returns its handle whether or not compilation succeeded; a non-empty
     * info log, warnings or errors alike, is printed along with the full source.
     */
    private static int compileShader(String source, int shaderType)
    {
        int shader = 0;

        shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        
        // Do not produce log unless necessary
        String log = GLES20.glGetShaderInfoLog(shader);
        if (!log.equals(""))
        {
            Log.e(TAG, "Shader Compilation Log:\n" + log);
            Log.e(TAG, "Source Code:");
            Log.e(TAG, source);
        }
        return shader;
    }
}
