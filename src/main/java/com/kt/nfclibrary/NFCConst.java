/*
 * Result codes and library identifiers; every code is a long, zero means success, and codes are
 * grouped by source in hex ranges.
 */
package com.kt.nfclibrary;

public class NFCConst {
	
	public final static String LOG_TAG = "NFCLibrary";
	public final static String NFC_LIB_VERSION = "1.0.5";
	
	public final static long	NFC_SUCCESS			=	0L;

    // internal error 
	public final static long	NFC_ERR_INIT		=	0x0001L;
	public final static long	NFC_ERR_PARAM		=	0x0002L;
	/**
	 * The RF I/O codes follow at 0x11 to 0x13, and tag lost at 0x14.
	 */
	public final static long	NFC_ERR_UNSPPORTED	=	0x0010L;

    // RF I/O
    public final static long	NFC_ERR_NDEF_TAG   =	0x0011L;
    public final static long	NFC_ERR_READONLY    =	0x0012L;
    public final static long	NFC_ERR_FORMTABLE   =	0x0013L;

    // etc
	public final static long	NFC_ERR_TAG_LOST	=	0x0014L;

    // communication error
	public final static long	NFC_ERR_CONNECT		=	0x0020L;
	public final static long	NFC_ERR_LINKAGE		=	0x0021L;
	
	// M-Code
	public final static long NFC_ERR_MCODE_TYPE = 0x200;
	
	// StarVoucher
    public final static long	NFC_STAR_NOTREGISTERED     	=	0x101L;    // not registered authkey
    public final static long	NFC_STAR_NOCONTENTS        	=	0x103L;    // no contents
    public final static long	NFC_STAR_FAILREGISTER      	=	0x102L;    // cannot register authkey
    public final static long	NFC_STAR_TIMEOUT           	=	0x100L;    // timeout
    public final static long	NFC_STAR_EXPIRED			=	0x104L;		//expired contents
    public final static long	NFC_STAR_UNKNOWNTAG			=	0x105L;		//unknown tag
    public final static long	NFC_STAR_ERR_CONNECT			=	0x106L;		//connection error
}
