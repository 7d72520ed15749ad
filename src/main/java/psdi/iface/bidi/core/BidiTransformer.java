package psdi.iface.bidi.core;

import com.ibm.icu.text.ArabicShaping;

public class BidiTransformer
{
    private BidiTextTransformer fBidiTextTransformer;

    /**
     * Creates a bidi transfomer that transforms specified
     * text from a given bidi attributes to another bidi attributes.
     * 
     * @param inAttrs		Bidi text attributes of the input/in-bound text
     * @param outAttrs		Bidi text attributes of the desired output/out-bound text
     * @throws BidiTransformationException
     */
    public BidiTransformer(BidiAttributes inAttrs, BidiAttributes outAttrs)
                                                throws BidiTransformationException {
        this(inAttrs, outAttrs, false);
    }

    /**
     * Creates a bidi transfomer that transforms specified
     * text from a given bidi attributes to another bidi attributes.
     * 
     * @param inAttrs					Bidi text attributes of the input/in-bound text
     * @param outAttrs					Bidi text attributes of the desired output/out-bound text
     * @param exceptIfOutSameAsIn		Whether to throw exception if input and output 
     * 										bidi text attributes are same
     * @throws BidiTransformationException
     */
    public BidiTransformer(BidiAttributes inAttrs, BidiAttributes outAttrs,
    			boolean exceptIfOutSameAsIn) throws BidiTransformationException {
    	if ((inAttrs != null) && (outAttrs != null)) {
    		init(inAttrs, outAttrs, exceptIfOutSameAsIn);
    	} else {
    		throw new BidiTransformationException(103);
    	}
    }

    /**
     * Creates a bidi transfomer that transforms specified
     * text from a given bidi attributes (in flag format) to 
     * another bidi attributes (in flag format)
     * 
     * @param inAttrs				Bidi text attributes of the input/in-bound text
     * @param outAttrs				Bidi text attributes of the desired output/out-bound text
     * @throws BidiTransformationException
     */
    public BidiTransformer(String inAttrs, String outAttrs)
    				throws BidiTransformationException {
    	this(inAttrs, outAttrs, false);
    }

    /**
     * Creates a bidi transfomer that transforms specified
     * text from a given bidi attributes (in flag format) to 
     * another bidi attributes (in flag format)
     * 
     * @param inAttrs					Bidi text attributes of the input/in-bound text
     * @param outAttrs					Bidi text attributes of the desired output/out-bound text
     * @param exceptIfOutSameAsIn		Whether to throw exception if input and output 
     * 										bidi text attributes are same
     * @throws BidiTransformationException
     */
    public BidiTransformer(	String inAttrs,
    						String outAttrs,
    						boolean exceptIfOutSameAsIn) throws BidiTransformationException {
    	if ((inAttrs != null) && (outAttrs != null)) {
    		init(	new BidiAttributes(inAttrs),
    				new BidiAttributes(outAttrs),
    				exceptIfOutSameAsIn);
    	} else {
    		throw new BidiTransformationException(103);
    	}
    }

    /**
     * Performs bidi transformation of the specified text based on the input/output 
     * bidi attributes specified by the constructors.
     * 
     * @param originalText		Original text to be bidi transformed
     * @return					bidi transformed text
     * @throws BidiTransformationException
     */
    public String transform(String originalText) throws BidiTransformationException {
    	return (fBidiTextTransformer != null ?
    			fBidiTextTransformer.transformBidiText(originalText) : originalText);
    }

    public static BidiAttributes getDefaultBidiAttributes()
    {
    	return new BidiAttributes();
    }

    /*******************************************************************
     * 			Private methods
     *******************************************************************/

    /**
     * Initialize various fields of this class
     */
    private void init(BidiAttributes inAttrs,
						BidiAttributes outAttrs,
						boolean exceptIfOutSameAsIn) throws BidiTransformationException
    {
    	if (inAttrs.equals(outAttrs))
    	{
    		if (exceptIfOutSameAsIn) {
    			throw new BidiTransformationException(100);
    		} else {
    			fBidiTextTransformer = null;
    		}
    	}
    	else
    	{
	    	// Validate input and output attributes
	    	validateAttributes(inAttrs, outAttrs, exceptIfOutSameAsIn);
	
	    	// Get bidi text transformer object based on the input and output attributes.
	    	fBidiTextTransformer = getBidiTextTransformer(inAttrs, outAttrs);
    	}
    }

    private BidiTextTransformer getBidiTextTransformer(BidiAttributes inAttrs,BidiAttributes outAttrs)
    {
    	BidiTextTransformer txtTransformer = null;

    	if (isReorderingNeeded(inAttrs, outAttrs))
    	{
    		if (isShapingNeeded(inAttrs, outAttrs))
    		{
		    	// SHAPE - REORDER
		    	txtTransformer = new BidiTextTransformer(	this,
		    												getReorderingHandler(inAttrs, outAttrs),
		    												new ArabicShaping(getArabicShapingOptions(inAttrs, outAttrs)));
		    }
		    else
		    {
		    	// REORDER
		    	txtTransformer = new BidiTextTransformer(	this,
		    												getReorderingHandler(inAttrs, outAttrs),
		    												(ArabicShaping)null);
		    }
		}
		else
		{
			// SHAPE
			txtTransformer = new BidiTextTransformer(	this,
														(BidiReorderingHandler)null,
														new ArabicShaping(getArabicShapingOptions(inAttrs, outAttrs)));
		}
		return txtTransformer;
	}

    private BidiReorderingHandler getReorderingHandler(BidiAttributes inAttrs,BidiAttributes outAttrs)
    {
    	BidiReorderingHandler reorderingHandler = null;

    	if (inAttrs.getTextType() == BidiAttributes.TextType.TEXT_LOGICAL)
    	{
    		if (outAttrs.getTextType() == BidiAttributes.TextType.TEXT_LOGICAL)
    		{
    			reorderingHandler = new LogicalToLogicalBidiReorderingHandler(this, inAttrs, outAttrs);
    		}
    		else
    		{
    			reorderingHandler = new LogicalToVisualBidiReorderingHandler(this, inAttrs, outAttrs);
    		}
    	}
    	else
    	{
    		if (outAttrs.getTextType() == BidiAttributes.TextType.TEXT_VISUAL)
    		{
    			reorderingHandler = new VisualToVisualBidiReorderingHandler(this, inAttrs, outAttrs);
    		}
    		else
    		{
    			if (inAttrs.getTextOrientation() == BidiAttributes.TextOrientation.ORIENTATION_LTR)
    			{
    				reorderingHandler = new VisualLTRToLogicalBidiReorderingHandler(this, inAttrs, outAttrs);
    			}
    			else
    			{
    				reorderingHandler = new VisualRTLToLogicalBidiReorderingHandler(this, inAttrs, outAttrs);
    			}
    		}
    	}
    	return reorderingHandler;
    }

    /**
     * Builds the ArabicShaping option bits needed to turn the input attributes into the output attributes.
     */
    private int getArabicShapingOptions(BidiAttributes inAttrs, BidiAttributes outAttrs)
    {
    	int arabicOptions = 0;
    	BidiAttributes.NumeralsShaping aNumeralsShaping;
    	BidiAttributes.TextShaping aTextShaping;

    	/**********************************************************************
    	 * Numerals Shaping
    	 **********************************************************************/
    	if (inAttrs.getNumeralsShaping() != outAttrs.getNumeralsShaping() &&
    		(aNumeralsShaping = outAttrs.getNumeralsShaping()) != BidiAttributes.NumeralsShaping.UNSPECIFIED) {
	    	if (aNumeralsShaping == BidiAttributes.NumeralsShaping.NUMERALS_NATIONAL)
	    		arabicOptions |= 0x20;
	    	else if (aNumeralsShaping == BidiAttributes.NumeralsShaping.NUMERALS_NOMINAL)
	    		arabicOptions |= 0x40;
	    	else if (aNumeralsShaping == BidiAttributes.NumeralsShaping.NUMERALS_CONTEXTUAL_NOMINAL)
	    		arabicOptions |= 0x60;
	    	else if (aNumeralsShaping == BidiAttributes.NumeralsShaping.NUMERALS_CONTEXTUAL_NATIONAL)
	    		arabicOptions |= 0x80;
    	} else arabicOptions |= 0;

    	/**********************************************************************
    	 * Text Shaping
    	 **********************************************************************/
    	if (inAttrs.getTextShaping() != outAttrs.getTextShaping() &&
        	(aTextShaping = outAttrs.getTextShaping()) != BidiAttributes.TextShaping.UNSPECIFIED) {
	    	if (aTextShaping == BidiAttributes.TextShaping.TEXT_SHAPED)
	    		arabicOptions |= 0x8; // SHAPE
	    	else if (aTextShaping == BidiAttributes.TextShaping.TEXT_UNSHAPED)
	    		arabicOptions |= 0x10; // UNSHAPE
	    	else if (aTextShaping == BidiAttributes.TextShaping.TEXT_TASHKEEL_ISOLATED)
	    		arabicOptions |= 0x18; // SHAPE_TAIL_ISOLATED
    	} else arabicOptions |= 0;

    	/**********************************************************************
    	 * Text Type and Text Orientation, i.e.
    	 * Whether the shaped text be treated in VisualLTR or RTL.
    	 **********************************************************************/
    	if (outAttrs.getTextType() == BidiAttributes.TextType.TEXT_VISUAL &&
    		outAttrs.getTextOrientation() == BidiAttributes.TextOrientation.ORIENTATION_LTR) {
    		arabicOptions |= 4;
    	} else arabicOptions |= 0;

    	return arabicOptions;
    }

    private void validateAttributes(BidiAttributes inAttrs, BidiAttributes outAttrs,
										boolean exceptIfOutSameAsIn)
											throws BidiTransformationException
    {
    	// Logical to logical: only an LTR/RTL swap or an unchanged orientation is supported
    	BidiAttributes.TextOrientation inDir = inAttrs.getTextOrientation();
    	BidiAttributes.TextOrientation outDir = outAttrs.getTextOrientation();
    	if (inAttrs.getTextType() == BidiAttributes.TextType.TEXT_LOGICAL &&
    		outAttrs.getTextType() == BidiAttributes.TextType.TEXT_LOGICAL)
    	{
			if ((inDir == BidiAttributes.TextOrientation.ORIENTATION_LTR &&
    			outDir == BidiAttributes.TextOrientation.ORIENTATION_RTL)
				||	(inDir == BidiAttributes.TextOrientation.ORIENTATION_RTL &&
						(outDir == BidiAttributes.TextOrientation.ORIENTATION_LTR)))
			{
				return;
			}
			if (inDir != outDir)
			{
	    		throw new BidiTransformationException(101);
			}
    	}
    }

    private boolean isReorderingNeeded(BidiAttributes inAttrs, BidiAttributes outAttrs)
    {
    	return (inAttrs.getTextOrientation() != outAttrs.getTextOrientation() ||
    			inAttrs.getTextType() != outAttrs.getTextType());
    }

    private boolean isShapingNeeded(BidiAttributes inAttrs, BidiAttributes outAttrs)
    {
    	return (inAttrs.getTextShaping() != outAttrs.getTextShaping() ||
    			inAttrs.getNumeralsShaping() != outAttrs.getNumeralsShaping());
    }
}
