/*
 * Builds, animates and draws one spinning wheel with OpenGL ES 1.x fixed-function calls. The
 * constructor picks the sector labels from a preset code or from saved custom sets. It then fills
 * direct float buffers for the sector fans, the center cap and the pin outline, and chooses
 * material tables from the style and color theme. spinner_spin or spinner_spin_add sets an angular
 * speed in radians per second. Each spinner_draw call moves the angle curf by that speed over the
 * elapsed milliseconds, damps the speed toward zero, finds the sector under the pin (cursector)
 * and issues the draw calls. Styles 1 and 4 keep the wheel still and turn the pin, styles 2 and 3
 * turn the wheel and labels under a fixed pin, and style 4 draws no wheel at all.
 */
package com.sydabex.gamersarmyknife;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Holds one wheel's geometry, materials and motion state. The constructor does all buffer
 * allocation and material selection, and spinner_draw does all per-frame work. After construction
 * only curf, speed, cursector, oldsector and textFont change.
 */
public class MySpinner{
    
	/**
	 * Lower bound on the total number of slices around the rim. The constructor keeps doubling the
	 * slices per sector until the total exceeds this, so 4 sectors end with 64 slices, while 33 or
	 * more sectors keep one slice each.
	 */
	private static final int MIN_SLICES = 32;
	
	/**
	 * Single shininess exponents passed to glMaterialf for the one-material parts: bottle, center
	 * caps, sector lines and pins.
	 */
	private static final float matBottleShinning = 64.0f;
	private static final float matCenter1Shinning = 64.0f;
	private static final float matCenter2Shinning = 64.0f;
	private static final float matCenter3Shinning = 64.0f;
	private static final float matCenter4Shinning = 64.0f;
	private static final float matCenter5Shinning = 64.0f;
	private static final float matLineShinning = 64.0f;
	private static final float matPin1Shinning = 64.0f;
	private static final float matPin2Shinning = 64.0f;
	private static final float matPin3Shinning = 64.0f;
	private static final float matPin4Shinning = 64.0f;
	private static final float matPin5Shinning = 64.0f;
	
	/**
	 * Wheel materials for theme 1. Each row is the RGBA color of one color slot, and spinner_draw
	 * uses row isector % rows, so these three rows cycle around the wheel. Diffuse, specular,
	 * emission and shininess are indexed with the same slot, so each needs at least as many rows
	 * as the ambient table.
	 */
	private static final float[][] matWheel1Ambient =
		{
			{ 		0f,         0f,          0f, 1f },
			{		0f,         0f,          0f, 1f },
			{		0f,         0f,          0f, 1f }
		};
	private static final float[][] matWheel1Diffuse =
		{
			{ 	 0.05f,       0.05f,       0.05f, 1f },
			{	 0.05f,       0.05f,       0.05f, 1f },
			{	 0.05f,       0.05f,       0.05f, 1f }
		};
	private static final float[][] matWheel1Specular =
		{
			{ 	  0.2f,        0.2f,        0.2f, 1f },
			{	  0.2f,        0.2f,        0.2f, 1f },
			{	  0.2f,        0.2f,        0.2f, 1f }
		};
	private static final float[][] matWheel1Emission =
		{
			{	    1f,        0.6f,       0.06f, 1f },
			{	 0.23f,       0.66f,       0.72f, 1f },
			{	  0.7f,        0.8f,        0.2f, 1f }
		};
	/**
	 * Shininess per color slot, indexed like the rows above.
	 */
	private static final float[] matWheel1Shinning = {  32f,  32f,  32f                                                                                                           };

	/**
	 * Theme 2 cycles four color slots.
	 */
	private static final float[][] matWheel2Ambient =
		{
			{		 0f,         0f,          0f, 1f },
			{		 0f,         0f,          0f, 1f },
			{		 0f,         0f,          0f, 1f },
			{		 0f,         0f,          0f, 1f }
		};
	private static final float[][] matWheel2Diffuse =
		{
			{	 	 0f,         0f,          0f, 1f },
			{	 	 0f,         0f,          0f, 1f },
			{	 	 0f,         0f,          0f, 1f },
			{	 	 0f,         0f,          0f, 1f }
		};
	private static final float[][] matWheel2Specular =
		{
			{	   0.3f,       0.1f,        0.1f, 1f },
			{	  0.22f,      0.22f,          0f, 1f },			
			{	   0.1f,       0.1f,        0.3f, 1f },
			{	   0.1f,       0.3f,        0.1f, 1f }
		};
	private static final float[][] matWheel2Emission =
		{
			{	     1f,       0.3f,        0.2f, 1f },
			{	   0.7f,       0.7f,          0f, 1f },
			{	     0f,       0.3f,        1.3f, 1f },
			{	   0.3f,       1.3f,        0.2f, 1f }
		};
	private static final float[] matWheel2Shinning = {  32f,  32f,  32f,   32f              		 		  };

	/**
	 * Theme 3 uses the same RGB for diffuse, specular and emission in each of its three slots.
	 */
	private static final float[][] matWheel3Ambient =
		{
			{ 	     0f,                0f,        0f, 1f },
			{	     0f,                0f,        0f, 1f },
			{	     1f,                1f,        1f, 1f }
		};
	private static final float[][] matWheel3Diffuse =
		{
			{ 	0.19607843f,        0.3137255f,0.6509804f, 1f },
			{	0.20784314f,              0.8f,0.96862745f, 1f },
			{	         1f,                1f,        1f, 1f }
		};
	private static final float[][] matWheel3Specular =
		{
			{ 	0.19607843f,        0.3137255f,0.6509804f, 1f },
			{ 	0.20784314f,              0.8f,0.96862745f, 1f },
			{	         1f,                1f,        1f, 1f }
		};
	private static final float[][] matWheel3Emission =
		{
			{ 	0.19607843f,        0.3137255f,0.6509804f, 1f },
			{ 	0.20784314f,              0.8f,0.96862745f, 1f },
			{	         1f,                1f,        1f, 1f }
		};
	private static final float[] matWheel3Shinning  = {    32f,               32f,        32f   		   	  };

	/**
	 * Themes 4 and 5 have only two rows. With an odd sector count of five or more, the last-sector
	 * rule in spinner_draw gives the final two sectors slot 1, and a three-sector wheel gets slot
	 * 0 everywhere.
	 */
	private static final float[][] matWheel4Ambient =
		{
			{		0.1f,       0.1f,        0.1f, 1f },
			{  	   0.15f,      0.15f,       0.15f, 1f }
		};
	private static final float[][] matWheel4Diffuse =
		{
			{ 	    0.1f,       0.1f,        0.1f, 1f },
			{	   0.15f,      0.15f,       0.15f, 1f }
		};
	private static final float[][] matWheel4Specular =
		{
			{ 	    0.1f,       0.1f,        0.1f, 1f },
			{	   0.15f,      0.15f,       0.15f, 1f }
		};
	private static final float[][] matWheel4Emission =
		{
			{ 	    0.1f,       0.1f,        0.1f, 1f },
			{ 	   0.15f,      0.15f,       0.15f, 1f }
		};
	private static final float[] matWheel4Shinning  = {     32f,       32f                 };

	/**
	 * Theme 5 is chosen for any theme value other than 1 to 4, and all of its color terms are
	 * zero.
	 */
	private static final float[][] matWheel5Ambient =
		{
			{		 0f,          0f,          0f, 1f },
			{		 0f,          0f,          0f, 1f }
		};
	private static final float[][] matWheel5Diffuse =
		{
			{ 		 0f,          0f,          0f, 1f },
			{		 0f,          0f,          0f, 1f }
		};
	private static final float[][] matWheel5Specular =
		{
			{ 		 0f,          0f,          0f, 1f },
			{		 0f,          0f,          0f, 1f }
		};
	private static final float[][] matWheel5Emission =
		{
			{ 		 0f,          0f,          0f, 1f },
			{		 0f,          0f,          0f, 1f }
		};
	private static final float[] matWheel5Shinning  = {    32f,        32f,        32f                               };

	
	/**
	 * Pin materials, one set per theme, as single RGBA arrays because the pin is drawn in one
	 * material. The theme set is skipped when style is 4, so the bottle set stays in place.
	 */
	private static final float[] matPin1Ambient =   { 1f, 0f, 0f, 1f };
	private static final float[] matPin1Diffuse =    { 1f, 0f, 0f, 1f };
	private static final float[] matPin1Specular =   { 1f, 0f, 0f, 1f };
	private static final float[] matPin1Emission =   { 1f, 0f, 0f, 1f };

	private static final float[] matPin2Ambient =    { 0f, 0f, 0f, 1f };
	private static final float[] matPin2Diffuse =    { 1f, 1f, 1f, 1f };
	private static final float[] matPin2Specular =   { 1f, 1f, 1f, 1f };
	private static final float[] matPin2Emission =   { 1f, 1f, 1f, 1f };

	private static final float[] matPin3Ambient =    { 0f, 0f, 0f, 1f };
	private static final float[] matPin3Diffuse =    { 1f, 0f, 0f, 1f };
	private static final float[] matPin3Specular =   { 1f, 0f, 0f, 1f };
	private static final float[] matPin3Emission =   { 1f, 0f, 0f, 1f };

	private static final float[] matPin4Ambient =    { 1f, 1f, 1f, 1f };
	private static final float[] matPin4Diffuse =    { 1f, 1f, 1f, 1f };
	private static final float[] matPin4Specular =   { 1f, 1f, 1f, 1f };
	private static final float[] matPin4Emission =   { 1f, 1f, 1f, 1f };

	private static final float[] matPin5Ambient =    { 1f, 1f, 1f, 1f };
	private static final float[] matPin5Diffuse =    { 1f, 1f, 1f, 1f };
	private static final float[] matPin5Specular =   { 1f, 1f, 1f, 1f };
	private static final float[] matPin5Emission =   { 1f, 1f, 1f, 1f };

	/**
	 * Center cap materials, one set per theme; the cap is drawn only for styles other than 4 and
	 * only at index 0.
	 */
	private static final float[] matCenter1Ambient =   { 1f, 0f, 0f, 1f };
	private static final float[] matCenter1Diffuse =   { 1f, 0f, 0f, 1f };
	private static final float[] matCenter1Specular =  { 1f, 0f, 0f, 1f };
	private static final float[] matCenter1Emission =  { 1f, 0f, 0f, 1f };

	private static final float[] matCenter2Ambient =   { 0f, 0f, 0f, 1f };
	private static final float[] matCenter2Diffuse =   { 1f, 1f, 1f, 1f };
	private static final float[] matCenter2Specular =  { 1f, 1f, 1f, 1f };
	private static final float[] matCenter2Emission =  { 1f, 1f, 1f, 1f };

	private static final float[] matCenter3Ambient =   { 0f, 0f, 0f, 1f };
	private static final float[] matCenter3Diffuse =   { 1f, 0f, 0f, 1f };
	private static final float[] matCenter3Specular =  { 1f, 0f, 0f, 1f };
	private static final float[] matCenter3Emission =  { 1f, 0f, 0f, 1f };

	private static final float[] matCenter4Ambient =   { 1f, 1f, 1f, 1f };
	private static final float[] matCenter4Diffuse =   { 1f, 1f, 1f, 1f };
	private static final float[] matCenter4Specular =  { 1f, 1f, 1f, 1f };
	private static final float[] matCenter4Emission =  { 1f, 1f, 1f, 1f };

	private static final float[] matCenter5Ambient =   { 1f, 1f, 1f, 1f };
	private static final float[] matCenter5Diffuse =   { 1f, 1f, 1f, 1f };
	private static final float[] matCenter5Specular =  { 1f, 1f, 1f, 1f };
	private static final float[] matCenter5Emission =  { 1f, 1f, 1f, 1f };

	/**
	 * Label materials: row 0 is used for every sector label and row 1 for the label of cursector,
	 * so row 1 is the highlight.
	 */
	private static final float[][] matText1Ambient =
		{
			{	0f,  0f,   0f, 1f },
			{	1f,  1f,   1f, 1f }
		};
	private static final float[][] matText1Diffuse =
		{
			{	0f,  0f,   0f, 1f },
			{	1f,  1f,   1f, 1f }
		};
	private static final float[][] matText1Specular =
		{
 			{	0f,  0f,   0f, 1f },
			{	1f,  1f,   1f, 1f }
		};
	private static final float[][] matText1Emission =
		{
 			{	0f,  0f,   0f, 1f },
			{	1f,  1f,   1f, 1f }
		};
	/**
	 * Shininess for row 0 and row 1, in the same order.
	 */
	private static final float[] matText1Shinning = { 64f, 64f            };

	private static final float[][] matText2Ambient =
		{
			{	0f,  0f,   0f, 1f },
			{	1f,  1f,   1f, 1f }
		};
	private static final float[][] matText2Diffuse =
		{
			{	0f,  0f,   0f, 1f },
			{	1f,  1f,   1f, 1f }
		};
	private static final float[][] matText2Specular =
		{
 			{	0f,  0f,   0f, 1f },
			{	1f,  1f,   1f, 1f }
		};
	private static final float[][] matText2Emission =
		{
 			{	0f,  0f,   0f, 1f },
			{	1f,  1f,   1f, 1f }
		};
	private static final float[] matText2Shinning = { 64f, 64f           };

	private static final float[][] matText3Ambient =
		{
			{	  0f,   0f,  0f, 1f },
			{	   1f, 0.1f,  0f, 1f }
		};
	private static final float[][] matText3Diffuse =
		{
			{	  0f,  0f,   0f, 1f },
			{	 	1f, 0.1f,  0f, 1f }
		};
	private static final float[][] matText3Specular =
		 {
 			{	  0f,  0f,   0f, 1f },
			{	 	1f, 0.1f,  0f, 1f }
		};
	private static final float[][] matText3Emission =
		{
 			{	  0f,  0f,   0f, 1f },
			{	 	1f, 0.1f,  0f, 1f }
		};
	private static final float[] matText3Shinning = { 64f, 64f           };

	private static final float[][] matText4Ambient =
		{
			{	 0.3f, 0.3f, 0.3f, 1f },
			{	   1f,   1f,   1f, 1f }
		};
	private static final float[][] matText4Diffuse =
		{
			{	 0.3f, 0.3f, 0.3f, 1f },
			{	   1f,   1f,   1f, 1f }
		};
	private static final float[][] matText4Specular =
		{
 			{	 0.3f, 0.3f, 0.3f, 1f },
			{	   1f,   1f,   1f, 1f }
		};
	private static final float[][] matText4Emission =
		{
 			{	 0.3f, 0.3f, 0.3f, 1f },
			{	   1f,   1f,   1f, 1f }
		};
	private static final float[] matText4Shinning = { 64f, 64f           };

	private static final float[][] matText5Ambient =
		 {
			{	  0f,   0f,  0f, 1f },
			{	  1f,   1f,  1f, 1f }
		};
	private static final float[][] matText5Diffuse =
		 {
			{	 0.1f, 0.1f, 0.1f, 1f },
			{	   1f,   1f,   1f, 1f }
		};
	private static final float[][] matText5Specular =
		{ 
 			{	 0.2f, 0.2f, 0.2f, 1f },
			{	   1f,   1f,   1f, 1f }
		};
	private static final float[][] matText5Emission =
		 { 
 			{	 0.3f, 0.3f, 0.3f, 1f },
			{	   1f,   1f,   1f, 1f }
		};
	private static final float[] matText5Shinning = { 64f, 64f             };
	
	/**
	 * Bottle pin materials, used instead of the theme pin set when style is 4.
	 */
	private static final float[] matBottleAmbient =  {	 0f, 0.0f, 0.0f, 1f }; 
	private static final float[] matBottleDiffuse =  {	 0f, 0.3f, 0.0f, 1f };
	private static final float[] matBottleSpecular = {	 0f,   1f,   0f, 1f }; 
	private static final float[] matBottleEmission = {	 0f, 0.35f,  0f, 1f }; 	
	
	/**
	 * Outline material for the GL_LINE_LOOP drawn around each sector after its fill.
	 */
	private static final float[] matLineAmbient =  {   0.0f, 0.0f, 0.0f, 1.0f};
	private static final float[] matLineDiffuse =  {   0.0f, 0.3f, 0.0f, 1.0f};
	private static final float[] matLineSpecular = {     1f,   1f,   1f,   1f}; 
	private static final float[] matLineEmission = {  	 1f,   1f,   1f,   1f}; 

	/**
	 * Label materials for style 4, with the same two-row normal/highlight layout as the theme
	 * label tables.
	 */
	private static final float[][] matBottleTextAmbient =
		{
			{	0.2f,  0.2f,   0.2f, 1f },
			{	0,   0,   0, 1f }
		};
	private static final float[][] matBottleTextDiffuse =
		{
			{	0.1f,  0.1f,   0.1f, 1f },
			{	1f,  1f,   0f, 1f }
		};
	private static final float[][] matBottleTextSpecular =
		{ 
 			{	0.2f,  0.2f,  0.2f, 1f },
			{	  1f,   1f,   0f, 1f }
		};
	private static final float[][] matBottleTextEmission =
		{ 
 			{	0.1f,  0.1f,  0.1f, 1f },
			{	  1f,   1f,   0f, 1f }
		};
	private static final float[] matBottleTextShinning = { 64f, 64f             };
	
	/**
	 * Wheel radius in world units; rim points, pin size, cap size and label placement all scale
	 * with it.
	 */
	private double radius  = 0.0f;
	/**
	 * Pixels per world unit, used only to turn the button text size into a label size in world
	 * units.
	 */
	private double ppu     = 1.0f;
	/**
	 * Each step of index raises the wheel 0.1 in z and reverses the direction spinner_spin_add
	 * pushes. Any value other than 0 also skips the center cap and the pin.
	 */
	private int index   = 0;
	/**
	 * Half a sector in radians (PI divided by the label count). It is added so that sector 0 is
	 * centered on 12 o'clock instead of starting there.
	 */
	private double sectorOffset   = 0.0f;
	/**
	 * Angular speed in radians per second; its sign decides which way curf moves.
	 */
	private double speed   = 0.0f;
	/**
	 * 4π rad/s, two full turns per second; the spin methods limit speed relative to this.
	 */
	private static final double MAXSPEED = 0.5 * 8.0 * Math.PI;
	/**
	 * Constant deceleration in rad/s², applied each frame on top of the proportional term.
	 */
	private static final double DAMPING0 = 1.7951958020513104;
	/**
	 * Multiplied by the current speed, so at 10 rad/s this term alone removes 2 rad/s per second.
	 */
	private static final double DAMPING1 = 0.2f;  //proportional rotation speed decay
	/**
	 * Label count, with one sector per label.
	 */
	private int nsectors = 0;
	/**
	 * Total rim slices and slices per sector; the constructor recomputes both from the label
	 * count.
	 */
	private int nslices  = 4;
	private int nslicespersector  = 2;
	/**
	 * Defaults that the constructor arguments overwrite.
	 */
	private int pref_spinner_style = 1;
	private int pref_spinner_colortheme = 1;
	private int pref_spinner_sectors = 4;
	/**
	 * Kept so the font can be built on the first draw.
	 */
	private Context mContext=null;
	
	/**
	 * Random source for the variation in spin speed.
	 */
	private Random r = new Random();

	/**
	 * Created lazily in spinner_draw because it needs the GL10 object. The label placement code at
	 * the end of each draw reads its sizes.
	 */
	private MyTextureFont textFont=null;
	/**
	 * Picks labels from asectors and builds the vertex and normal buffers for the sector fans, the
	 * cap and the pin. It then selects material tables from astyle and atheme. asectors must match
	 * one of the switch cases, since the code after the switch reads alphabet.length.
	 */
	public MySpinner(Context actx, double aradius, double appu, int aindex, int astyle, int asectors, int atheme) {
		mContext=actx;

		radius = aradius;
		ppu = appu;
		index = aindex;
		pref_spinner_style = astyle;
		pref_spinner_sectors = asectors;
		pref_spinner_colortheme = atheme;
		
		// A throwaway Button supplies the platform's default text size in pixels. That value
		// replaces the 120 default and later sets the label size.
		Button b = new Button(mContext);
		textSize=b.getTextSize();
		App.debug("textsize=",textSize);	
		textFont = null;
		// Codes in the 100s are fixed word or symbol sets and the 200s are alphabets. 402 to 416
		// are the numbers 1 to N with N = code - 400, and 501 and 502 read user-defined sets from
		// default shared preferences.
		switch(pref_spinner_sectors) {
		case 101:
			alphabet = new String[] {"A","B","C","D","E","F"};
			break;
		case 102:
			alphabet = new String[] {"N","E","S","W"};
			break;
		case 103:
			alphabet = new String[] {"Head", "Tail"};
			break;
		case 104:
			alphabet = new String[] {"A","2","3","4","5","6","7","8","9","10","J","Q","K"};
			break;
		case 105:
			alphabet = new String[] {"♠","♥","♦","♣"};
			break;
		case 106:
			alphabet = new String[] {"Yes", "No"};
			break;
		case 107:
			alphabet = new String[] {"Yes", "No", "Maybe"};
			break;
		case 108:
			alphabet = new String[] {"Left Hand", "Right Hand", "Left Foot", "Right Foot"};
			break;
		case 109:
			alphabet = new String[] {"Red", "Yellow", "Blue", "Green"};
			break;
		case 201:
			alphabet = new String[] {"ا","ب","ت","ث","ج","ح","خ","د","ذ","ر","ز","س","ش","ص","ض","ط","ظ","ع","غ","ف","ق","ك","ل","م","ن","ه","و","ي"};
			break;
		case 202:
			alphabet = new String[] {"А","Б","В", "Г", "Д", "Е", "Ё", "Ж", "З", "И", "Й",  "\u041a", "Л", "М",  "Н", "О", "П", "Р", "С", "Т", "У", "Ф", "Х", "Ц", "Ч", "Ш", "Щ", "Ъ", "Ы", "Ь", "Э", "Ю", "Я"};
			break;
		case 203:
			alphabet = new String[] {"Α", "Β", "Γ", "Δ", "Ε", "Ζ", "Η", "Θ", "Ι", "\u039a", "Λ", "Μ", "Ν", "Ξ", "Ο", "Π", "Ρ", "Σ", "Τ", "Υ", "Φ", "Χ", "Ψ", "Ω"};
			break;
		case 204:
			alphabet = new String[] {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
			break;
		case 402:
		case 403:
		case 404:
		case 405:
		case 406:
		case 407:
		case 408:
		case 409:
		case 410:
		case 411:
		case 412:
		case 413:
		case 414:
		case 415:
		case 416:
			// Example: code 406 gives six labels, "1" to "6".
			int nsectors2 = pref_spinner_sectors - 400;
			alphabet = new String[nsectors2];
			for (int i = 0; i < nsectors2; i++) {
				alphabet[i] = "" + (i+1);
			}
			break;
		case 501: {
			String p;
			// The count and each label first try the customset key, then an older players key,
			// then a string resource, so a value saved under either key name is used.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.appcontext);
			// The count is stored as a string, and Integer.parseInt throws NumberFormatException
			// on non-numeric text. The blocks below fill slots 1 to 32 only.
			int nplayers0 = Integer.parseInt(pref.getString(
					"pref_spinner_customset1_n", pref.getString(
							"pref_spinner_players_n", App.appcontext.getResources().getString(R.string.pref_spinner_customset1_n_default))));
			alphabet = new String[nplayers0];
			// Each block fills slot p-1 from key suffix p; once p exceeds the count, every later
			// block's test fails.
			if(nplayers0 >= 1) {
				p = "1";
				alphabet[0] = pref.getString(
						"pref1_spinner_customset1_" + p, pref.getString(
								"pref1_spinner_players_" + p, App.appcontext.getResources().getString
								(R.string.pref1_spinner_customset1_1_default)));
			}
			if(nplayers0 >= 2){
				p = "2";
				alphabet[1] = pref.getString(
						"pref1_spinner_customset1_" + p, pref.getString(
								"pref1_spinner_players_" + p, App.appcontext.getResources().getString
								(R.string.pref1_spinner_customset1_2_default)));
			}
			if(nplayers0 >= 3){
				p = "3";
				alphabet[2] = pref.getString(
						"pref1_spinner_customset1_" + p, pref.getString(
								"pref1_spinner_players_" + p, App.appcontext.getResources().getString
								(R.string.pref1_spinner_customset1_3_default)));
			}
			if(nplayers0 >= 4){
				p = "4";
				alphabet[3] = pref.getString("pref1_spinner_customset1_"+p, pref.getString(
						"pref1_spinner_players_" + p, App.appcontext.getResources().getString
								(R.string.pref1_spinner_customset1_4_default)));
			}
			if(nplayers0 >= 5){
				p = "5";
				alphabet[4] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_5_default)));
			}
			if(nplayers0 >= 6){
				p = "6";
				alphabet[5] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_6_default)));
			}
			if(nplayers0 >= 7){
				p = "7";
				alphabet[6] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_7_default)));
			}
			if(nplayers0 >= 8) {
				p = "8";
				alphabet[7] = pref.getString(
						"pref1_spinner_customset1_" + p, pref.getString(
								"pref1_spinner_players_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_8_default)));
			}
			if(nplayers0 >= 9){
				p = "9";
				alphabet[8] = pref.getString(
						"pref1_spinner_customset1_" + p, pref.getString(
								"pref1_spinner_players_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_9_default)));
			}
			if(nplayers0 >= 10){
				p = "10";
				alphabet[9] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_"+p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_10_default)));
			}
			if(nplayers0 >= 11){
				p = "11";
				alphabet[10] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_11_default)));
			}
			if(nplayers0 >= 12){
				p = "12";
				alphabet[11] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_12_default)));
			}
			if(nplayers0 >= 13){
				p = "13";
				alphabet[12] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_13_default)));
			}
			if(nplayers0 >= 14) {
				p = "14";
				alphabet[13] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_14_default)));
			}
			if(nplayers0 >= 15) {
				p = "15";
				alphabet[14] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_" + p, App.appcontext.getResources().getString(R.string.pref1_spinner_customset1_15_default)));
			}
			if(nplayers0 >= 16){
				p = "16";
				alphabet[15] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_16_default)));
			}
			if(nplayers0 >= 17){
				p = "17";
				alphabet[16] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_17_default)));
			}
			if(nplayers0 >= 18){
				p = "18";
				alphabet[17] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_18_default)));
			}
			if(nplayers0 >= 19){
				p = "19";
				alphabet[18] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_19_default)));
			}
			if(nplayers0 >= 20){
				p = "20";
				alphabet[19] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_20_default)));
			}
			if(nplayers0 >= 21){
				p = "21";
				alphabet[20] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_" + p, App.appcontext.getResources().getString(R.string.pref1_spinner_customset1_21_default)));
			}
			if(nplayers0 >= 22){
				p = "22";
				alphabet[21] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_22_default)));
			}
			if(nplayers0 >= 23){
				p = "23";
				alphabet[22] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_23_default)));
			}
			if(nplayers0 >= 24) {
				p = "24";
				alphabet[23] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_"+p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_24_default)));
			}
			if(nplayers0 >= 25) {
				p = "25";
				alphabet[24] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_25_default)));
			}
			if(nplayers0 >= 26){
				p = "26";
				alphabet[25] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_"+p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_26_default)));
			}
			if(nplayers0 >= 27){
				p = "27";
				alphabet[26] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_"+p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_27_default)));
			}
			if(nplayers0 >= 28){
				p = "28";
				alphabet[27] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_28_default)));
			}
			if(nplayers0 >= 29){
				p = "29";
				alphabet[28] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_29_default)));
			}
			if(nplayers0 >= 30){
				p = "30";
				alphabet[29] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_"+p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_30_default)));
			}
			if(nplayers0 >= 31){
				p = "31";
				alphabet[30] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_"+p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_31_default)));
			}
			if(nplayers0 >= 32){
				p = "32";
				alphabet[31] = pref.getString("pref1_spinner_customset1_" + p, pref.getString(
						"pref1_spinner_players_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset1_32_default)));
			}
			break;
		}
		case 502: {
			String p;
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.appcontext);
			// Set 2 has no older key: it reads its own key and then falls back to the string
			// resource.
			int nplayers0 = Integer.parseInt(pref.getString(
					"pref_spinner_customset2_n", App.appcontext.getResources().getString(
							R.string.pref_spinner_customset2_n_default)));
			alphabet = new String[nplayers0];
			if(nplayers0 >= 1) {
				p = "1";
				alphabet[0] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString
								(R.string.pref1_spinner_customset2_1_default));
			}
			if(nplayers0 >= 2) {
				p = "2";
				alphabet[1] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_2_default));
			}
			if(nplayers0 >= 3) {
				p = "3";
				alphabet[2] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_3_default));
			}
			if(nplayers0 >= 4) {
				p = "4";
				alphabet[3] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_4_default));
			}
			if(nplayers0 >= 5) {
				p = "5";
				alphabet[4] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_5_default));
			}
			if(nplayers0 >= 6) {
				p = "6";
				alphabet[5] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_6_default));
			}
			if(nplayers0 >= 7) {
				p = "7";
				alphabet[6] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_7_default));
			}
			if(nplayers0 >= 8) {
				p = "8";
				alphabet[7] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_8_default));
			}
			if(nplayers0 >= 9) {
				p = "9";
				alphabet[8] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_9_default));
			}
			if(nplayers0 >= 10) {
				p = "10";
				alphabet[9] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_10_default));
			}
			if(nplayers0 >= 11) {
				p = "11";
				alphabet[10] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_11_default));
			}
			if(nplayers0 >= 12) {
				p = "12";
				alphabet[11] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_12_default));
			}
			if(nplayers0 >= 13) {
				p = "13";
				alphabet[12] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_13_default));
			}
			if(nplayers0 >= 14) {
				p = "14";
				alphabet[13] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_14_default));
			}
			if(nplayers0 >= 15) {
				p = "15";
				alphabet[14] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_15_default));
			}
			if(nplayers0 >= 16){
				p = "16";
				alphabet[15] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_16_default));
			}
			if(nplayers0 >= 17){
				p = "17";
				alphabet[16] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_17_default));
			}
			if(nplayers0 >= 18){
				p = "18";
				alphabet[17] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_18_default));
			}
			if(nplayers0 >= 19){
				p = "19";
				alphabet[18] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_19_default));
			}
			if(nplayers0 >= 20){
				p = "20";
				alphabet[19] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_20_default));
			}
			if(nplayers0 >= 21){
				p = "21";
				alphabet[20] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_21_default));
			}
			if(nplayers0 >= 22){
				p = "22";
				alphabet[21] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_22_default));
			}
			if(nplayers0 >= 23){
				p = "23";
				alphabet[22] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_23_default));
			}
			if(nplayers0 >= 24) {
				p = "24";
				alphabet[23] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_24_default));
			}
			if(nplayers0 >= 25) {
				p = "25";
				alphabet[24] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_25_default));
			}
			if(nplayers0 >= 26){
				p = "26";
				alphabet[25] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_26_default));
			}
			if(nplayers0 >= 27){
				p = "27";
				alphabet[26] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_27_default));
			}
			if(nplayers0 >= 28){
				p = "28";
				alphabet[27] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_28_default));
			}
			if(nplayers0 >= 29){
				p = "29";
				alphabet[28] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_29_default));
			}
			if(nplayers0 >= 30){
				p = "30";
				alphabet[29] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_30_default));
			}
			if(nplayers0 >= 31){
				p = "31";
				alphabet[30] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_31_default));
			}
			if(nplayers0 >= 32){
				p = "32";
				alphabet[31] = pref.getString(
						"pref1_spinner_customset2_" + p, App.appcontext.getResources().getString(
								R.string.pref1_spinner_customset2_32_default));
			}
			break;
		}
		}

		// Example: 4 labels give π/4, so sector 0 spans 135° to 45° measured counterclockwise from
		// 3 o'clock, centered on 12 o'clock.
		sectorOffset=Math.PI/(double)(alphabet.length);
		
		nsectors = alphabet.length;
		nslices = nsectors;
		nslicespersector = 1;
		nslices = nsectors * nslicespersector;
		// Doubling keeps every sector at the same slice count. The loop runs while the total is at
		// most MIN_SLICES, so 26 labels give 2 slices each (52 total) and 3 labels give 16 each
		// (48 total).
		while(nslices<=MIN_SLICES) {
			nslicespersector *= 2;
			nslices = nsectors * nslicespersector;
		}

		// Each sector stores its own fan: one center vertex, then nslicespersector+1 rim points.
		// Neighboring sectors therefore duplicate their shared edge point, which lets each sector
		// be drawn with its own material.
		float[] verticessec = new float[nsectors*3*(nslicespersector+2)];  //+2 for center and first/last common point
		float[] normalssec = new float[nsectors*3*(nslicespersector+2)];
		int vertexIndex=0;
		int normalIndex=0;

		//sectors
		double h0 = 0.1 * index + 0.05f;  
		// The center sits 0.05 above the rim, so each sector is a shallow cone; u is the slope
		// angle of that cone and tilts the rim normals.
		double h1= 0.1 * index;   
		double u = (float)Math.atan2(h1-h0, radius);

		// For each sector: the center vertex, then rim points walking clockwise from the sector's
		// counterclockwise edge to its clockwise edge.
		for(int isector=0; isector<nsectors; isector++) {
			//center  
			verticessec[vertexIndex++] = 0.0f;
			verticessec[vertexIndex++] = 0.0f;
			verticessec[vertexIndex++] = (float) h0;
			//normal
			normalssec[normalIndex++] = 0.0f;
			normalssec[normalIndex++] = 0.0f;
			normalssec[normalIndex++] = 1.0f;
	
			double cosu = Math.cos(u);
			double sinu = Math.sin(u);

			//slices
			for(byte ii = 0; ii<=nslicespersector; ii++) {
				// Angle of rim point ii in the global slice numbering, measured clockwise. With 4
				// sectors of 16 slices, sector 1 at ii 0 gives 360/64·16 = 90°.
				double f = Math.toRadians(360f / nslices * (nslicespersector*isector + ii));
				// Subtracting f makes sectors advance clockwise, the same direction the pin turns
				// for positive curf in spinner_draw.
				double ff = (Math.PI/2.0 + sectorOffset) - f;  //first label points at 12 o'clock
				double cosff = Math.cos(ff);
				double sinff = Math.sin(ff);
				//rim point
				verticessec[vertexIndex++] = (float) (radius * cosff);				
				verticessec[vertexIndex++] = (float) (radius * sinff);				
				verticessec[vertexIndex++] = (float) h1;
				//normal
				normalssec[normalIndex++] = (float) (cosff * sinu);
				normalssec[normalIndex++] = (float) (sinff * sinu);
				normalssec[normalIndex++] = (float) (1.0 * cosu);
			}
		}

		// 4 bytes per float. The GL pointer calls read direct, native-order buffers, and the
		// position is reset to 0 so drawing starts at the first vertex.
		ByteBuffer vbbsec = ByteBuffer.allocateDirect(verticessec.length * 4); 
		vbbsec.order(ByteOrder.nativeOrder()); 
		vertexbuffersec = vbbsec.asFloatBuffer();  
		vertexbuffersec.put(verticessec);  
		vertexbuffersec.position(0);  
		
		ByteBuffer nbbsec = ByteBuffer.allocateDirect(normalssec.length * 4); 
		nbbsec.order(ByteOrder.nativeOrder()); 
		normalbuffersec = nbbsec.asFloatBuffer();  
		normalbuffersec.put(normalssec);  
		normalbuffersec.position(0);  
		
		//center of spinner: 36 segments of 10 degrees
		float[] verticescenter = new float[(36+2) * 3];  //+2 for center and first/last common point
		// All cap normals are +z, so the cap is lit as a flat disc.
		float[] normalscenter = new float[(36+2) * 3];
		vertexIndex=0;
		normalIndex=0;

		// The cap sits at 0.21, the same height as the pin outline (h2) and above the index 0
		// wheel apex at 0.05.
		h0 =  0.21f;  
		u = Math.atan2(h0, radius);
	
		//center  
		verticescenter[vertexIndex++] = 0.0f;
		verticescenter[vertexIndex++] = 0.0f;
		verticescenter[vertexIndex++] = (float) h0;
		//normal
		normalscenter[normalIndex++] = 0.0f;
		normalscenter[normalIndex++] = 0.0f;
		normalscenter[normalIndex++] = 1.0f;

		//slices
		for(int ii = 0; ii<=36; ii++) {
			// u is reused here as the angle of rim point ii, in 10° steps. ii runs to 36
			// inclusive, so the last point repeats the first and closes the fan; the cap radius is
			// 6% of the wheel radius.
			u = ii * (Math.PI / 18.0);
			double cosu = Math.cos(u);
			double sinu = Math.sin(u);
			//rim point
			verticescenter[vertexIndex++] = (float) (0.06 *radius * cosu);
			verticescenter[vertexIndex++] = (float) (0.06 *radius * sinu);
			verticescenter[vertexIndex++] = (float) h0;
			//normal
			normalscenter[normalIndex++] = 0.0f;
			normalscenter[normalIndex++] = 0.0f;
			normalscenter[normalIndex++] = 1.0f;
		}

		ByteBuffer vbbcenter = ByteBuffer.allocateDirect(verticescenter.length * 4); 
		vbbcenter.order(ByteOrder.nativeOrder()); 
		vertexbuffercenter = vbbcenter.asFloatBuffer();  
		vertexbuffercenter.put(verticescenter);  
		vertexbuffercenter.position(0);  
		
		ByteBuffer nbbcenter = ByteBuffer.allocateDirect(normalscenter.length * 4); 
		nbbcenter.order(ByteOrder.nativeOrder()); 
		normalbuffercenter = nbbcenter.asFloatBuffer();  
		normalbuffercenter.put(normalscenter);  
		normalbuffercenter.position(0);  
				
		//pin
		double h2 = 0.21;  
		float[] verticespin;
		// Style selects the pin outline. Each outline is flat at h2, lies along the +y axis before
		// rotation, and is drawn as one triangle fan from its first vertex.
		switch(pref_spinner_style) {
		// Style 4 and any style value other than 1, 2 or 3 land here. The fan centers on the
		// origin, then traces a body of half-width w = L/4 and a neck of half-width w/2; with
		// radius 1, L = 0.8 and w = 0.2, so the neck runs from y = 0.2 to 0.8.
		default: {  //bottle
			double bottlehalflength = 0.8 *radius;  
			double bottlehalfwidth = bottlehalflength/4.0f;
			double neckwidth  = bottlehalfwidth/2.0f; 
		
	        vertexpinnumber = 10;
			verticespin = new float[vertexpinnumber * 3];

			verticespin[0] = 0;   
			verticespin[1] = 0;
			verticespin[2] = (float) h2;
			verticespin[3] = (float) -bottlehalfwidth;   
			verticespin[4] =  0;
			verticespin[5] =  (float) h2;
			verticespin[6] =  (float) -neckwidth;     
			verticespin[7] =  (float) bottlehalfwidth;
			verticespin[8] =  (float) h2;
			verticespin[9] =  (float) -neckwidth;     
			verticespin[10] = (float) bottlehalflength;
			verticespin[11] = (float) h2;
			verticespin[12] = (float) neckwidth;      
			verticespin[13] = (float) bottlehalflength;
			verticespin[14] = (float) h2;
			verticespin[15] = (float) neckwidth;      
			verticespin[16] = (float) bottlehalfwidth;
			verticespin[17] = (float) h2;
			verticespin[18] = (float) bottlehalfwidth;
			verticespin[19] =  0;
			verticespin[20] = (float) h2;
			verticespin[21] = (float) bottlehalfwidth;
			verticespin[22] = (float) -bottlehalflength;
			verticespin[23] = (float) h2;
			verticespin[24] = (float) -bottlehalfwidth;
			verticespin[25] = (float) -bottlehalflength;
			verticespin[26] = (float) h2;
			verticespin[27] = (float) -bottlehalfwidth;
			verticespin[28] = 0;
			verticespin[29] = (float) h2;
			break;
		}
		case 2:
		// Styles 2 and 3: a small triangle straddling the rim at 12 o'clock, with its tip pinwidth
		// inside the rim and its base pinwidth outside. With radius 1 the tip is at y = 0.92, the
		// base at y = 1.08 and x = ±0.056.
		case 3:{  //generic spinner
			double pinwidth = 0.08*radius;
			
	        vertexpinnumber = 3;
			verticespin = new float[vertexpinnumber * 3];

			verticespin[0] = 0;       
			verticespin[1] = (float) (radius-1.0f *pinwidth);   
			verticespin[2] = (float) h2;
			verticespin[3] = (float) (-0.7*pinwidth);        
			verticespin[4] = (float) (radius+1.0f *pinwidth);   
			verticespin[5] = (float) h2;
			verticespin[6] = (float) ( 0.7*pinwidth);        
			verticespin[7] = (float) (radius+1.0f *pinwidth);   
			verticespin[8] = (float) h2;
			break;
		}
		// Style 1 is an arrow whose fan center is the middle of the arrowhead's base. The outline
		// goes from the bottom of the left shaft edge up it, out to the head's left corner, to the
		// tip, to the right corner, and down the right shaft edge. With radius 1: head base at y
		// 0.64, tip at 0.8, tail at -0.72, shaft half-width 0.02, head half-width 0.08.
		case 1: {  //pointer
			double pointerwidth = 0.08 *radius;  
			double pointerlength = 0.8 *radius;  
		
	        vertexpinnumber = 9;
			verticespin = new float[vertexpinnumber * 3];

			verticespin[0] = 0;       
			verticespin[1] = (float) (     pointerlength - 2.0f*pointerwidth);
			verticespin[2] = (float) h2;
			verticespin[3] = (float) (-pointerwidth/4.0f);
			verticespin[4] = (float) (-0.9*pointerlength);              
			verticespin[5] = (float) h2;
			verticespin[6] = (float) (-pointerwidth/4.0f);
			verticespin[7] = (float) (     pointerlength - 2.0f*pointerwidth);
			verticespin[8] = (float) h2;
			                
			verticespin[9] = (float) -pointerwidth; 
			verticespin[10] = (float) (     pointerlength - 2.0f*pointerwidth);  
			verticespin[11] = (float) h2;
			                                
			verticespin[12] = 0;              
			verticespin[13] = (float) pointerlength;       
			verticespin[14] = (float) h2;
			                
			verticespin[15] = (float) pointerwidth; 
			verticespin[16] = (float) (     pointerlength - 2.0f* pointerwidth); 
			verticespin[17] = (float) h2;
			                
			verticespin[18] = (float) ( pointerwidth/4.0f);
			verticespin[19] = (float) (      pointerlength - 2.0f*pointerwidth);
			verticespin[20] = (float) h2;
			verticespin[21] = (float) ( pointerwidth/4.0f);
			verticespin[22] = (float) (-0.9*pointerlength);             
			verticespin[23] = (float) h2;
			                                       	
			// The closing vertex copies vertex 1, so the last fan triangle covers the middle of
			// the shaft's bottom.
			verticespin[24] = verticespin[3];
			verticespin[25] = verticespin[4];
			verticespin[26] = verticespin[5];
			break;
		}
		}
		ByteBuffer vbbpin = ByteBuffer.allocateDirect(verticespin.length * 4); 
		vbbpin.order(ByteOrder.nativeOrder()); 
		vertexbufferpin = vbbpin.asFloatBuffer();  
		vertexbufferpin.put(verticespin);  
		vertexbufferpin.position(0);  

		// Every pin vertex gets a +z normal; the count follows the vertexpinnumber set in the
		// branch above.
		float[] normalspin = new float[vertexpinnumber*3];
		for( int i = 0; i < vertexpinnumber; i++) {
			normalspin[3*i+0]=0;
			normalspin[3*i+1]=0;
			normalspin[3*i+2]=1;
		}
		
		ByteBuffer nbbpin = ByteBuffer.allocateDirect(normalspin.length * 4); 
		nbbpin.order(ByteOrder.nativeOrder()); 
		normalbufferpin = nbbpin.asFloatBuffer();  
		normalbufferpin.put(normalspin);  
		normalbufferpin.position(0);  
		
		//pick materials
		if(pref_spinner_style==4) {
			//use bottle materials
			matTextAmbient = matBottleTextAmbient;
			matTextDiffuse = matBottleTextDiffuse;
			matTextSpecular = matBottleTextSpecular;
			matTextEmission = matBottleTextEmission;
			matTextShinning = matBottleTextShinning;
			matPinAmbient = matBottleAmbient; 
			matPinDiffuse = matBottleDiffuse; 
			matPinSpecular = matBottleSpecular; 
			matPinEmission = matBottleEmission; 
			matPinShinning = matBottleShinning; 
		}
		// The theme block runs after the style 4 block and skips the pin and label tables when
		// style is 4, so the bottle tables set above survive. Wheel and cap tables always come
		// from the theme.
		if(pref_spinner_colortheme==1) {
			matWheelAmbient = matWheel1Ambient;
			matWheelDiffuse = matWheel1Diffuse;
			matWheelSpecular = matWheel1Specular;
			matWheelEmission = matWheel1Emission;
			matWheelShinning = matWheel1Shinning; 
			
			if(pref_spinner_style != 4) {
				matPinAmbient = matPin1Ambient; 
				matPinDiffuse = matPin1Diffuse; 
				matPinSpecular = matPin1Specular; 
				matPinEmission = matPin1Emission; 
				matPinShinning = matPin1Shinning; 

				matTextAmbient = matText1Ambient;
				matTextDiffuse = matText1Diffuse;
				matTextSpecular = matText1Specular;
				matTextEmission = matText1Emission;
				matTextShinning = matText1Shinning;
			}
			
			matCenterAmbient = matCenter1Ambient; 
			matCenterDiffuse = matCenter1Diffuse; 
			matCenterSpecular = matCenter1Specular; 
			matCenterEmission = matCenter1Emission; 
			matCenterShinning = matCenter1Shinning; 
		} else if(pref_spinner_colortheme==2) {
			matWheelAmbient = matWheel2Ambient;
			matWheelDiffuse = matWheel2Diffuse;
			matWheelSpecular = matWheel2Specular;
			matWheelEmission = matWheel2Emission;
			matWheelShinning = matWheel2Shinning; 
			
			if(pref_spinner_style != 4) {
				matPinAmbient = matPin2Ambient; 
				matPinDiffuse = matPin2Diffuse; 
				matPinSpecular = matPin2Specular; 
				matPinEmission = matPin2Emission; 
				matPinShinning = matPin2Shinning; 
				
				matTextAmbient = matText2Ambient;
				matTextDiffuse = matText2Diffuse;
				matTextSpecular = matText2Specular;
				matTextEmission = matText2Emission;
				matTextShinning = matText2Shinning;
			}
			
			matCenterAmbient = matCenter2Ambient; 
			matCenterDiffuse = matCenter2Diffuse; 
			matCenterSpecular = matCenter2Specular; 
			matCenterEmission = matCenter2Emission; 
			matCenterShinning = matCenter2Shinning; 
		} else if(pref_spinner_colortheme==3) {
			matWheelAmbient = matWheel3Ambient;
			matWheelDiffuse = matWheel3Diffuse;
			matWheelSpecular = matWheel3Specular;
			matWheelEmission = matWheel3Emission;
			matWheelShinning = matWheel3Shinning; 
			
			if(pref_spinner_style != 4) {
				matPinAmbient = matPin3Ambient; 
				matPinDiffuse = matPin3Diffuse; 
				matPinSpecular = matPin3Specular; 
				matPinEmission = matPin3Emission; 
				matPinShinning = matPin3Shinning; 

				matTextAmbient = matText3Ambient;
				matTextDiffuse = matText3Diffuse;
				matTextSpecular = matText3Specular;
				matTextEmission = matText3Emission;
				matTextShinning = matText3Shinning;
			}
			
			matCenterAmbient = matCenter3Ambient; 
			matCenterDiffuse = matCenter3Diffuse; 
			matCenterSpecular = matCenter3Specular; 
			matCenterEmission = matCenter3Emission; 
			matCenterShinning = matCenter3Shinning; 
		} else if(pref_spinner_colortheme==4) {
			matWheelAmbient = matWheel4Ambient;
			matWheelDiffuse = matWheel4Diffuse;
			matWheelSpecular = matWheel4Specular;
			matWheelEmission = matWheel4Emission;
			matWheelShinning = matWheel4Shinning; 

			if(pref_spinner_style != 4) {
				matPinAmbient = matPin4Ambient; 
				matPinDiffuse = matPin4Diffuse; 
				matPinSpecular = matPin4Specular; 
				matPinEmission = matPin4Emission; 
				matPinShinning = matPin4Shinning; 
				
				matTextAmbient = matText4Ambient;
				matTextDiffuse = matText4Diffuse;
				matTextSpecular = matText4Specular;
				matTextEmission = matText4Emission;
				matTextShinning = matText4Shinning;
			}
			
			matCenterAmbient = matCenter4Ambient; 
			matCenterDiffuse = matCenter4Diffuse; 
			matCenterSpecular = matCenter4Specular; 
			matCenterEmission = matCenter4Emission; 
			matCenterShinning = matCenter4Shinning; 
		} else {		
			// Any theme value other than 1 to 4 uses theme 5.
			matWheelAmbient = matWheel5Ambient;
			matWheelDiffuse = matWheel5Diffuse;
			matWheelSpecular = matWheel5Specular;
			matWheelEmission = matWheel5Emission;
			matWheelShinning = matWheel5Shinning;
			
			if(pref_spinner_style != 4) {
				matPinAmbient = matPin5Ambient; 
				matPinDiffuse = matPin5Diffuse; 
				matPinSpecular = matPin5Specular; 
				matPinEmission = matPin5Emission; 
				matPinShinning = matPin5Shinning;
				
				matTextAmbient = matText5Ambient;
				matTextDiffuse = matText5Diffuse;
				matTextSpecular = matText5Specular;
				matTextEmission = matText5Emission;
				matTextShinning = matText5Shinning;
			}
			
			matCenterAmbient = matCenter5Ambient; 
			matCenterDiffuse = matCenter5Diffuse; 
			matCenterSpecular = matCenter5Specular; 
			matCenterEmission = matCenter5Emission; 
			matCenterShinning = matCenter5Shinning; 
		}
	}

	/**
	 * Adds a random push in the direction set by index: positive for index 0, negative otherwise.
	 * The push is 0 to 0.5 MAXSPEED, plus another 0.5 MAXSPEED if the result is still below half
	 * MAXSPEED in that direction. Example from rest with nextFloat 0.3: 0.15 MAXSPEED is below
	 * 0.5, so speed becomes 0.65 MAXSPEED, about 8.17 rad/s.
	 */
	public void spinner_spin_add() {
		if(index==0) {
			speed += 0.5*MAXSPEED*r.nextFloat();
			if(speed < 0.5*MAXSPEED) 
				speed += 0.5*MAXSPEED;
		} else {
			speed -= 0.5*MAXSPEED*r.nextFloat();
			if(speed > -0.5*MAXSPEED) 
				speed -= 0.5*MAXSPEED;
		}

		// Repeated calls accumulate, so this caps the sum at twice MAXSPEED, about 25.1 rad/s, in
		// either direction.
		if(speed>2.0*MAXSPEED) speed=2.0*MAXSPEED;
		if(speed<-2.0*MAXSPEED) speed=-2.0*MAXSPEED;
	}

	/**
	 * Sets speed from the caller's value times a random factor from 0.8 to 1.2. Anything beyond ±2
	 * MAXSPEED is replaced by a random magnitude from 1.5 to 2.5 MAXSPEED with the same sign.
	 * Example: aspeed 30 with factor 1.0 exceeds 25.1, so speed becomes MAXSPEED times a value
	 * from 1.5 to 2.5.
	 */
	public void spinner_spin(double aspeed) {
		speed=(0.8f+0.4f*r.nextFloat())*aspeed;
		if(speed>2.0*MAXSPEED) speed=MAXSPEED*(r.nextFloat()+3.0f/2.0f);
		if(speed<-2.0*MAXSPEED) speed=-MAXSPEED*(r.nextFloat()+3.0f/2.0f);
	}
	
	/**
	 * Sets the angle in radians directly; the next spinner_draw wraps it into range.
	 */
	public void spinner_setpos(double af) {
		curf = af;
	}
	
	public double spinner_getpos() {
		return curf;
	}
	/**
	 * Current angle in radians; after each draw, curf + sectorOffset lies in [0, 2π).
	 */
	public double curf=0.0f;
	/**
	 * Number of the sector under the pin, stored as a whole number in a double and compared with
	 * int sector numbers when highlighting labels.
	 */
	public double cursector=0.0;
	/**
	 * Sector from the previous spinner_draw call. This class only writes it, so a reader can
	 * compare it with cursector to see a sector change.
	 */
	public double oldsector=0.0;
	/**
	 * Label size in pixels; the constructor replaces it with the button text size.
	 */
	private double textSize = 120;

	/**
	 * Advances and damps the motion by alastdt milliseconds, updates cursector and creates the
	 * font on first use. It then draws the wheel, cap, pin and labels in that order; a dt of zero
	 * leaves angle and speed unchanged.
	 */
	public void spinner_draw(GL10 agl, double alastdt/*millisec*/) {		
		curf += speed * alastdt/1000.0f;
		
		// Deceleration is speed·DAMPING1 + DAMPING0 per second toward zero from either side, and
		// the clamps stop speed at zero instead of reversing it. Example: 10 rad/s over 16 ms
		// loses (2 + 1.795)·0.016 ≈ 0.061 rad/s. A speed of exactly zero takes the second branch,
		// and its clamp returns it to zero.
		if(speed>0.0f) {
			speed -= (speed *DAMPING1 + DAMPING0) *alastdt/1000.0;
			if(speed<0.0f) speed = 0.0f;
		} else {
			speed += (-speed*DAMPING1 + DAMPING0) *alastdt/1000.0;
			if(speed>0.0f) speed = 0.0f;
		}
		
        while(curf + sectorOffset >= 2.0f*Math.PI) curf -= 2.0f*Math.PI; 
        while(curf + sectorOffset < 0) curf += 2.0f*Math.PI;
        // The two loops above keep curf + sectorOffset in [0, 2π), so the quotient below is not
        // negative and the int cast floors it to a sector number.
        oldsector = cursector;
		float dfpersector = (float)(2.0*Math.PI/nsectors);
        // Example with 4 sectors: offset π/4 and width π/2, so curf 0 gives 0.5, sector 0, and
        // curf π/2 gives 1.5, sector 1.
        cursector = (int)((curf + sectorOffset)/dfpersector); 
		
		// Font creation waits for the first draw because it needs the GL10 object.
		if(textFont==null) {
			// Length of the longest label, at least 1.
			double maxlen = 1;
			for(int isector=0; isector<alphabet.length; isector++) {
				String s=alphabet[isector];
				if(s.length()>maxlen) maxlen = s.length();
			}
			// Label size in world units: pixel text size times the longest label length, halved
			// for multi-character labels, divided by pixels per unit. This local r hides the
			// Random field r within this block.
			double r = textSize*maxlen/(maxlen>1.0? 2.0 : 1.0)/ppu ;

			App.debug("r=",r);
			App.debug("RADIUS=",radius);
			App.debug("RADIUS*df=",radius*dfpersector);
			// Caps the size at half the radius and at half the sector's arc length. Example: text
			// size 42, ppu 100 and labels Yes/No/Maybe (longest 5) give 1.05. With radius 1 the
			// first cap makes it 0.5, and the arc cap of 0.5·2.094 ≈ 1.047 leaves it there.
			if(r>0.5*radius) r=0.50*radius;
			if(r>0.50f*dfpersector *radius) r = 0.50f*dfpersector *radius; 
			
			App.debug("r=",r);
			// The font gets the label array and size r. Later draws reuse it, so labels and size
			// are fixed from the first draw on.
			textFont = new MyTextureFont(mContext, agl, alphabet, 24, (float)r);
		} 
		
		agl.glFrontFace(GL10.GL_CCW);    //counterclockwise front faces
        
    	// Both arrays stay enabled for every fan and line below and are disabled again before the
    	// labels are printed.
    	agl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    	agl.glEnableClientState(GL10.GL_NORMAL_ARRAY);

		// Style 4 draws no wheel or cap, only the pin and labels.
		if(pref_spinner_style!=4) {
    		agl.glPushMatrix();
    		// Styles 2 and 3 turn the wheel counterclockwise by curf. That brings the sector lying
    		// at clockwise angle curf from 12 o'clock under the fixed pin, the same sector
    		// cursector names.
    		if(pref_spinner_style==2 || pref_spinner_style==3) agl.glRotatef((float) -Math.toDegrees(-curf), 0.0f, 0.0f, 1.0f);
			// Row count of the theme's wheel table; sector colors cycle through these rows.
			int ncolors = matWheelAmbient.length;
			for(int isector=0; isector<nsectors; isector++) {
				int icolor = isector % ncolors;
				// Sector 0 and the last sector touch, so the last one avoids slot 0 when it would
				// repeat it. With 5 sectors and 2 slots, 0,1,0,1,0 becomes 0,1,0,1,1.
				if(isector==nsectors-1 && icolor==0) icolor=1;
				// Three sectors with two slots would come out 0,1,1; this rule gives all three
				// slot 0 instead.
				if(nsectors==3 && ncolors==2) icolor=0;
		    	agl.glColor4f(0.5f, 0.5f, 0.5f, 1.0f);
		    	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK,  GL10.GL_AMBIENT,  matWheelAmbient[icolor],   0);
		    	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK,  GL10.GL_DIFFUSE,  matWheelDiffuse[icolor],   0);
		    	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK,  GL10.GL_SPECULAR, matWheelSpecular[icolor],  0);
		    	agl.glMaterialf(GL10.GL_FRONT_AND_BACK,   GL10.GL_SHININESS,matWheelShinning[icolor]);
		    	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK,  GL10.GL_EMISSION, matWheelEmission[icolor],  0);    	

		        agl.glVertexPointer  (3, GL10.GL_FLOAT, 0, vertexbuffersec.position(0));
		        agl.glNormalPointer  (   GL10.GL_FLOAT, 0, normalbuffersec.position(0));
				// Draws this sector's own block of nslicespersector+2 vertices. With 16 slices per
				// sector, sector 2 starts at vertex 36.
				agl.glDrawArrays(GL10.GL_TRIANGLE_FAN, (nslicespersector+2)*isector, nslicespersector+2);
				
				//sector lines
		    	agl.glColor4f(0.0f, 1.0f, 0.0f, 1.0f);
		    	// The outline reuses the same vertices as a line loop: center, rim points and back
		    	// to the center. It traces both radial edges and the arc.
		    	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT,   matLineAmbient,  0);
		    	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE,   matLineDiffuse,  0);
		    	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR,  matLineSpecular, 0);
		    	agl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, matLineShinning);
		    	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION,  matLineEmission, 0);		    		
	
		        agl.glVertexPointer  (3, GL10.GL_FLOAT, 0, vertexbuffersec.position(0));
		        agl.glNormalPointer  (   GL10.GL_FLOAT, 0, normalbuffersec.position(0));
				agl.glDrawArrays(GL10.GL_LINE_LOOP, (nslicespersector+2)*isector, nslicespersector+2);
			}
			
			// Pops the wheel rotation, so the cap and pin start from the unrotated matrix.
			agl.glPopMatrix();
			//center cap
			if(pref_spinner_style!=4 && index==0) {
		    	// The cap is a circle at the origin, so it needs no wheel rotation.
		    	agl.glPushMatrix();
	           	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT,  matCenterAmbient,  0);
	        	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE,  matCenterDiffuse,  0);
	        	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, matCenterSpecular, 0);
	        	agl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, matCenterShinning);
	        	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, matCenterEmission, 0);    			
	
	        	agl.glVertexPointer  (3, GL10.GL_FLOAT, 0, vertexbuffercenter.position(0));
	        	agl.glNormalPointer  (   GL10.GL_FLOAT, 0, normalbuffercenter.position(0));
	        	agl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 36+2);
		    	agl.glPopMatrix();
			}
		}
		
		// Only index 0 draws the pin.
		if(index==0) {
	    	agl.glPushMatrix();    //pointer

	    	agl.glColor4f(1f, 0f, 0f, 1.0f);
	    	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT,  matPinAmbient,  0);
	    	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE,  matPinDiffuse,  0);
	    	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, matPinSpecular, 0);
	    	agl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, matPinShinning);
	    	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, matPinEmission, 0);    	
	
	    	// Styles 1 and 4 turn the pin clockwise by curf over a still wheel; any other style
	    	// leaves it at 12 o'clock.
	    	if(pref_spinner_style==1 || pref_spinner_style==4)
	    		agl.glRotatef((float) -Math.toDegrees(curf), 0.0f, 0.0f, 1.0f);
	        agl.glVertexPointer  (3, GL10.GL_FLOAT, 0, vertexbufferpin.position(0));
	        agl.glNormalPointer  (   GL10.GL_FLOAT, 0, normalbufferpin.position(0));
	        // The fan uses the vertexpinnumber of the chosen outline: 10, 3 or 9 vertices.
	        agl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, vertexpinnumber);
	    	agl.glPopMatrix();
		}	

    	agl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    	agl.glDisableClientState(GL10.GL_NORMAL_ARRAY);

        // Label radius per style. Style 1 pulls labels in from the rim by 0.7 of the font's
        // mRectSizeUnits. Styles 2 and 3 start at 95% of the radius and subtract half of
        // mFontHeight, scaled by mRectSizeUnits over mRectSizePixels. Style 4 and any other style
        // use the rim radius.
        double r = radius;
        // Labels for the non-rotating styles sit at z 0.05 whatever the index.
        double z = 0.05f;
        if(pref_spinner_style==1) {
        	r = radius - 0.7 *textFont.mRectSizeUnits ;  
        } else if(pref_spinner_style==2 || pref_spinner_style==3) {
        	r = 0.95 *radius-  0.5 * textFont.mFontHeight *textFont.mRectSizeUnits / textFont.mRectSizePixels; 
        } else if(pref_spinner_style==4) {
        	r = radius;
        }
        
		// Non-rotating wheels: each label is printed at its sector's center angle in world
		// coordinates. Because sectorOffset is half a sector, that angle reduces to 90° minus
		// isector sector widths, so with 4 sectors label 1 sits at 3 o'clock.
		if(pref_spinner_style!=2 && pref_spinner_style!=3) {
			for(int isector=0; isector<nsectors; isector++) {
				double f = (isector) * dfpersector + dfpersector /2.0f;   
				double x = (float) (r* Math.cos((Math.PI/2.0 + sectorOffset) - f)); 
				double y = (float) (r* Math.sin((Math.PI/2.0 + sectorOffset) - f));
				
				// Row 1 of the label tables highlights the sector under the pin, using the
				// cursector computed earlier in this call.
				int hl = (isector == cursector)? 1: 0;
				agl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT,  matTextAmbient[hl],  0);
		    	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE,  matTextDiffuse[hl],  0);
		    	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, matTextSpecular[hl], 0);
		    	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, matTextEmission[hl], 0);
		    	agl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, matTextShinning[hl]);
				textFont.print(agl, isector, (float)x, (float)y, (float)z, -1.0f, -1.0f, -1.0f);     
			}
		} else {
			// Rotating wheels get the same counterclockwise curf rotation as the sectors. Each
			// label then turns clockwise by its sector's start angle and is printed at (0, r).
			// That start angle is the sector's center, because sector 0 is centered on 12 o'clock.
			agl.glPushMatrix();

			agl.glRotatef((float) -Math.toDegrees(-curf), 0.0f, 0.0f, 1.0f);
			
			for(int isector=0; isector<nsectors; isector++) {
				agl.glPushMatrix();
				double f = isector * dfpersector;
				double x = 0.0;
				double y = r;
				double dz = 0.1;
				// Equals the sector apex height for this index, so labels sit at the wheel
				// center's height, 0.05 for index 0.
				z = index *dz + 0.05f;   
				agl.glRotatef((float) -Math.toDegrees(f), 0.0f, 0.0f, 1.0f);

				int hl = (isector == cursector)? 1: 0;
				agl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT,  matTextAmbient[hl],  0);
		    	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE,  matTextDiffuse[hl],  0);
		    	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, matTextSpecular[hl], 0);
		    	agl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, matTextEmission[hl], 0);
		    	agl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, matTextShinning[hl]);
				textFont.print(agl, isector, (float)x, (float)y, (float)z, -1.0f, -1.0f, -1.0f);     
				// The per-label push and pop keep each label's turn from adding to the next one's.
				agl.glPopMatrix();
			}
			
			agl.glPopMatrix();
		}
	}
	
	/**
	 * Material tables chosen in the constructor. The label tables have two rows, normal and
	 * highlight, and the wheel tables have one row per color slot.
	 */
	private float[][] matTextAmbient;
	private float[][] matTextDiffuse; 
	private float[][] matTextSpecular;
	private float[][] matTextEmission;
	private float[] matTextShinning;

	/**
	 * Pin materials: the bottle set for style 4, otherwise the theme set.
	 */
	private float[] matPinAmbient; 
	private float[] matPinDiffuse; 
	private float[] matPinSpecular;
	private float[] matPinEmission;
	private float   matPinShinning;

	private float[][] matWheelAmbient;
	private float[][] matWheelDiffuse;
	private float[][] matWheelSpecular;
	private float[][] matWheelEmission;
	private float[]   matWheelShinning; 

	/**
	 * Center cap materials, always taken from the theme.
	 */
	private float[]   matCenterAmbient; 
	private float[]   matCenterDiffuse; 
	private float[]   matCenterSpecular;
	private float[]   matCenterEmission;
	private float   matCenterShinning;
	 
	/**
	 * Direct, native-order float buffers filled in the constructor; spinner_draw sets position 0
	 * before each pointer call.
	 */
	private FloatBuffer vertexbuffersec;
	private FloatBuffer normalbuffersec;
	private FloatBuffer vertexbuffercenter;
	private FloatBuffer normalbuffercenter;
	/**
	 * Vertex count of the pin outline: 10 for the bottle, 3 for the triangle, 9 for the arrow.
	 */
	private int   vertexpinnumber=0;
	private FloatBuffer vertexbufferpin;
	private FloatBuffer normalbufferpin;
	/**
	 * Sector labels; the array's length sets the sector count, and the font is built from it.
	 */
	private String[] alphabet;
}
