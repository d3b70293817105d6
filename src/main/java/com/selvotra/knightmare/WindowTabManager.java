/*
 * Reads metadata from a zip archive and does small byte-level arithmetic on strings. subtract
 * opens the archive at a given path and turns two Base64-encoded names into entry names through
 * convert. It returns the number stored in one entry's comment minus the other entry's CRC, and
 * turns any failure into 0. process computes a table-driven CRC-32 over a string's bytes using the
 * shared sTable, which the static initializer fills when the class is first loaded. postProcess
 * and preProcess shift each byte of a string up or down by a key-derived amount that follows the
 * same 31-step cycle.
 */
package com.selvotra.knightmare;

import com.selvotra.knightmare.iabutil.Base64;
import com.selvotra.knightmare.iabutil.Base64DecoderException;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Declares only static members; nothing here depends on an instance.
 */
public class WindowTabManager {
	
	/**
	 * The four names below are stored Base64 encoded, the same form in which subtract takes its
	 * entry names before convert decodes them.
	 */
	static final String FILE1 = "QW5kcm9pZE1hbmlmZXN0LnhtbA==";
	static final String FILE2 = "Y2xhc3Nlcy5kZXg=";
	static final String FILE3 = "YXNzZXRzL2Jpbi9EYXRhL01hbmFnZWQvQXNzZW1ibHktQ1NoYXJwLmRsbA==";
	static final String FILE4 = "cmVzb3VyY2VzLmFyc2M=";
	
	
    /**
     * Subtracts the crc of the crcId entry from the numeric comment of the commentId entry.
     * Entry names are given Base64 encoded.
     * Returns 0 in case of error.
     * @param input path of the zip archive
     * @param commentId Base64 encoded name of the entry whose comment holds the number
     * @param crcId Base64 encoded name of the entry whose crc is subtracted
     * @return the difference truncated to an int, or 0 on error
     */
    public static int subtract(String input, String commentId, String crcId) {
    	// Starts at 0, so any exception thrown below leaves 0 as the return value; to the caller,
    	// a genuine difference of 0 looks the same as a failure.
    	int result = 0;
    	try {
    		ZipFile zfile = new ZipFile(input);
    		// getEntry returns null for a name that is not in the archive; the dereference below
    		// then throws NullPointerException, which the catch turns into 0.
    		ZipEntry commentEntry = zfile.getEntry(convert(commentId));
    		ZipEntry crcEntry = zfile.getEntry(convert(crcId));
    		String comment = commentEntry.getComment();
    		// The comment must be a plain decimal long; a null comment, surrounding whitespace or
    		// any other text makes parseLong throw, and the method returns 0.
    		long commentValue = Long.parseLong(comment);
    		// getCrc gives the unsigned 32-bit CRC as a long, or -1 when the CRC is unknown, in
    		// which case the result is the comment value plus 1.
    		long crcValue = crcEntry.getCrc();
    		// The subtraction is done in long and only its low 32 bits are kept: a comment of
    		// 5000000000 and a CRC of 1000 give 4999999000, which casts to 705031704.
    		result = (int)(commentValue - crcValue);
    	} catch(Exception e) {
    	}
		return result;
	}
	
    // Decodes a Base64 string; returns an empty string if it can't be decoded.
    private static String convert(String encoded) {
    	String result = "";
    	try {
    		byte[] decoded = Base64.decode(encoded);
    		// The decoded bytes become text in the platform default charset, so names outside
    		// ASCII depend on that setting.
    		result = new String(decoded);
    	} catch(Base64DecoderException e) {
    	}
    	return result;
    }
    
    /**
     * Lookup table indexed by the low 8 bits of the running CRC XORed with the next byte; process
     * reads it and never writes it.
     */
    static int[] sTable = new int[256];
	
	// CRC-32 lookup table
    
    static {
    	// The static initializer runs once when the class is initialized, so the table is complete
    	// before process can read it.
    	sTable[0]   = 0x00000000;
    	sTable[1]   = 0x77073096;
    	sTable[2]   = 0xee0e612c;
    	sTable[3]   = 0x990951ba;
    	sTable[4]   = 0x076dc419;
    	sTable[5]   = 0x706af48f;
    	sTable[6]   = 0xe963a535;
    	sTable[7]   = 0x9e6495a3;
    	sTable[8]   = 0x0edb8832;
    	sTable[9]   = 0x79dcb8a4;
    	sTable[10]  = 0xe0d5e91e;
    	sTable[11]  = 0x97d2d988;
    	sTable[12]  = 0x09b64c2b;
    	sTable[13]  = 0x7eb17cbd;
    	sTable[14]  = 0xe7b82d07;
    	sTable[15]  = 0x90bf1d91;
    	sTable[16]  = 0x1db71064;
    	sTable[17]  = 0x6ab020f2;
    	sTable[18]  = 0xf3b97148;
    	sTable[19]  = 0x84be41de;
    	sTable[20]  = 0x1adad47d;
    	sTable[21]  = 0x6ddde4eb;
    	sTable[22]  = 0xf4d4b551;
    	sTable[23]  = 0x83d385c7;
    	sTable[24]  = 0x136c9856;
    	sTable[25]  = 0x646ba8c0;
    	sTable[26]  = 0xfd62f97a;
    	sTable[27]  = 0x8a65c9ec;
    	sTable[28]  = 0x14015c4f;
    	sTable[29]  = 0x63066cd9;
    	sTable[30]  = 0xfa0f3d63;
    	sTable[31]  = 0x8d080df5;
    	sTable[32]  = 0x3b6e20c8;
    	sTable[33]  = 0x4c69105e;
    	sTable[34]  = 0xd56041e4;
    	sTable[35]  = 0xa2677172;
    	sTable[36]  = 0x3c03e4d1;
    	sTable[37]  = 0x4b04d447;
    	sTable[38]  = 0xd20d85fd;
    	sTable[39]  = 0xa50ab56b;
    	sTable[40]  = 0x35b5a8fa;
    	sTable[41]  = 0x42b2986c;
    	sTable[42]  = 0xdbbbc9d6;
    	sTable[43]  = 0xacbcf940;
    	sTable[44]  = 0x32d86ce3;
    	sTable[45]  = 0x45df5c75;
    	sTable[46]  = 0xdcd60dcf;
    	sTable[47]  = 0xabd13d59;
    	sTable[48]  = 0x26d930ac;
    	sTable[49]  = 0x51de003a;
    	sTable[50]  = 0xc8d75180;
    	sTable[51]  = 0xbfd06116;
    	sTable[52]  = 0x21b4f4b5;
    	sTable[53]  = 0x56b3c423;
    	sTable[54]  = 0xcfba9599;
    	sTable[55]  = 0xb8bda50f;
    	sTable[56]  = 0x2802b89e;
    	sTable[57]  = 0x5f058808;
    	sTable[58]  = 0xc60cd9b2;
    	sTable[59]  = 0xb10be924;
    	sTable[60]  = 0x2f6f7c87;
    	sTable[61]  = 0x58684c11;
    	sTable[62]  = 0xc1611dab;
    	sTable[63]  = 0xb6662d3d;
    	sTable[64]  = 0x76dc4190;
    	sTable[65]  = 0x01db7106;
    	sTable[66]  = 0x98d220bc;
    	sTable[67]  = 0xefd5102a;
    	sTable[68]  = 0x71b18589;
    	sTable[69]  = 0x06b6b51f;
    	sTable[70]  = 0x9fbfe4a5;
    	sTable[71]  = 0xe8b8d433;
    	sTable[72]  = 0x7807c9a2;
    	sTable[73]  = 0x0f00f934;
    	sTable[74]  = 0x9609a88e;
    	sTable[75]  = 0xe10e9818;
    	sTable[76]  = 0x7f6a0dbb;
    	sTable[77]  = 0x086d3d2d;
    	sTable[78]  = 0x91646c97;
    	sTable[79]  = 0xe6635c01;
    	sTable[80]  = 0x6b6b51f4;
    	sTable[81]  = 0x1c6c6162;
    	sTable[82]  = 0x856530d8;
    	sTable[83]  = 0xf262004e;
    	sTable[84]  = 0x6c0695ed;
    	sTable[85]  = 0x1b01a57b;
    	sTable[86]  = 0x8208f4c1;
    	sTable[87]  = 0xf50fc457;
    	sTable[88]  = 0x65b0d9c6;
    	sTable[89]  = 0x12b7e950;
    	sTable[90]  = 0x8bbeb8ea;
    	sTable[91]  = 0xfcb9887c;
    	sTable[92]  = 0x62dd1ddf;
    	sTable[93]  = 0x15da2d49;
    	sTable[94]  = 0x8cd37cf3;
    	sTable[95]  = 0xfbd44c65;
    	sTable[96]  = 0x4db26158;
    	sTable[97]  = 0x3ab551ce;
    	sTable[98]  = 0xa3bc0074;
    	sTable[99]  = 0xd4bb30e2;
    	sTable[100] = 0x4adfa541;
    	sTable[101] = 0x3dd895d7;
    	sTable[102] = 0xa4d1c46d;
    	sTable[103] = 0xd3d6f4fb;
    	sTable[104] = 0x4369e96a;
    	sTable[105] = 0x346ed9fc;
    	sTable[106] = 0xad678846;
    	sTable[107] = 0xda60b8d0;
    	sTable[108] = 0x44042d73;
    	sTable[109] = 0x33031de5;
    	sTable[110] = 0xaa0a4c5f;
    	sTable[111] = 0xdd0d7cc9;
    	sTable[112] = 0x5005713c;
    	sTable[113] = 0x270241aa;
    	sTable[114] = 0xbe0b1010;
    	sTable[115] = 0xc90c2086;
    	sTable[116] = 0x5768b525;
    	sTable[117] = 0x206f85b3;
    	sTable[118] = 0xb966d409;
    	sTable[119] = 0xce61e49f;
    	sTable[120] = 0x5edef90e;
    	sTable[121] = 0x29d9c998;
    	sTable[122] = 0xb0d09822;
    	sTable[123] = 0xc7d7a8b4;
    	sTable[124] = 0x59b33d17;
    	sTable[125] = 0x2eb40d81;
    	sTable[126] = 0xb7bd5c3b;
    	sTable[127] = 0xc0ba6cad;
    	sTable[128] = 0xedb88320;
    	sTable[129] = 0x9abfb3b6;
    	sTable[130] = 0x03b6e20c;
    	sTable[131] = 0x74b1d29a;
    	sTable[132] = 0xead54739;
    	sTable[133] = 0x9dd277af;
    	sTable[134] = 0x04db2615;
    	sTable[135] = 0x73dc1683;
    	sTable[136] = 0xe3630b12;
    	sTable[137] = 0x94643b84;
    	sTable[138] = 0x0d6d6a3e;
    	sTable[139] = 0x7a6a5aa8;
    	sTable[140] = 0xe40ecf0b;
    	sTable[141] = 0x9309ff9d;
    	sTable[142] = 0x0a00ae27;
    	sTable[143] = 0x7d079eb1;
    	sTable[144] = 0xf00f9344;
    	sTable[145] = 0x8708a3d2;
    	sTable[146] = 0x1e01f268;
    	sTable[147] = 0x6906c2fe;
    	sTable[148] = 0xf762575d;
    	sTable[149] = 0x806567cb;
    	sTable[150] = 0x196c3671;
    	sTable[151] = 0x6e6b06e7;
    	sTable[152] = 0xfed41b76;
    	sTable[153] = 0x89d32be0;
    	sTable[154] = 0x10da7a5a;
    	sTable[155] = 0x67dd4acc;
    	sTable[156] = 0xf9b9df6f;
    	sTable[157] = 0x8ebeeff9;
    	sTable[158] = 0x17b7be43;
    	sTable[159] = 0x60b08ed5;
    	sTable[160] = 0xd6d6a3e8;
    	sTable[161] = 0xa1d1937e;
    	sTable[162] = 0x38d8c2c4;
    	sTable[163] = 0x4fdff252;
    	sTable[164] = 0xd1bb67f1;
    	sTable[165] = 0xa6bc5767;
    	sTable[166] = 0x3fb506dd;
    	sTable[167] = 0x48b2364b;
    	sTable[168] = 0xd80d2bda;
    	sTable[169] = 0xaf0a1b4c;
    	sTable[170] = 0x36034af6;
    	sTable[171] = 0x41047a60;
    	sTable[172] = 0xdf60efc3;
    	sTable[173] = 0xa867df55;
    	sTable[174] = 0x316e8eef;
    	sTable[175] = 0x4669be79;
    	sTable[176] = 0xcb61b38c;
    	sTable[177] = 0xbc66831a;
    	sTable[178] = 0x256fd2a0;
    	sTable[179] = 0x5268e236;
    	sTable[180] = 0xcc0c7795;
    	sTable[181] = 0xbb0b4703;
    	sTable[182] = 0x220216b9;
    	sTable[183] = 0x5505262f;
    	sTable[184] = 0xc5ba3bbe;
    	sTable[185] = 0xb2bd0b28;
    	sTable[186] = 0x2bb45a92;
    	sTable[187] = 0x5cb36a04;
    	sTable[188] = 0xc2d7ffa7;
    	sTable[189] = 0xb5d0cf31;
    	sTable[190] = 0x2cd99e8b;
    	sTable[191] = 0x5bdeae1d;
    	sTable[192] = 0x9b64c2b0;
    	sTable[193] = 0xec63f226;
    	sTable[194] = 0x756aa39c;
    	sTable[195] = 0x026d930a;
    	sTable[196] = 0x9c0906a9;
    	sTable[197] = 0xeb0e363f;
    	sTable[198] = 0x72076785;
    	sTable[199] = 0x05005713;
    	sTable[200] = 0x95bf4a82;
    	sTable[201] = 0xe2b87a14;
    	sTable[202] = 0x7bb12bae;
    	sTable[203] = 0x0cb61b38;
    	sTable[204] = 0x92d28e9b;
    	sTable[205] = 0xe5d5be0d;
    	sTable[206] = 0x7cdcefb7;
    	sTable[207] = 0x0bdbdf21;
    	sTable[208] = 0x86d3d2d4;
    	sTable[209] = 0xf1d4e242;
    	sTable[210] = 0x68ddb3f8;
    	sTable[211] = 0x1fda836e;
    	sTable[212] = 0x81be16cd;
    	sTable[213] = 0xf6b9265b;
    	sTable[214] = 0x6fb077e1;
    	sTable[215] = 0x18b74777;
    	sTable[216] = 0x88085ae6;
    	sTable[217] = 0xff0f6a70;
    	sTable[218] = 0x66063bca;
    	sTable[219] = 0x11010b5c;
    	sTable[220] = 0x8f659eff;
    	sTable[221] = 0xf862ae69;
    	sTable[222] = 0x616bffd3;
    	sTable[223] = 0x166ccf45;
    	sTable[224] = 0xa00ae278;
    	sTable[225] = 0xd70dd2ee;
    	sTable[226] = 0x4e048354;
    	sTable[227] = 0x3903b3c2;
    	sTable[228] = 0xa7672661;
    	sTable[229] = 0xd06016f7;
    	sTable[230] = 0x4969474d;
    	sTable[231] = 0x3e6e77db;
    	sTable[232] = 0xaed16a4a;
    	sTable[233] = 0xd9d65adc;
    	sTable[234] = 0x40df0b66;
    	sTable[235] = 0x37d83bf0;
    	sTable[236] = 0xa9bcae53;
    	sTable[237] = 0xdebb9ec5;
    	sTable[238] = 0x47b2cf7f;
    	sTable[239] = 0x30b5ffe9;
    	sTable[240] = 0xbdbdf21c;
    	sTable[241] = 0xcabac28a;
    	sTable[242] = 0x53b39330;
    	sTable[243] = 0x24b4a3a6;
    	sTable[244] = 0xbad03605;
    	sTable[245] = 0xcdd70693;
    	sTable[246] = 0x54de5729;
    	sTable[247] = 0x23d967bf;
    	sTable[248] = 0xb3667a2e;
    	sTable[249] = 0xc4614ab8;
    	sTable[250] = 0x5d681b02;
    	sTable[251] = 0x2a6f2b94;
    	sTable[252] = 0xb40bbe37;
    	sTable[253] = 0xc30c8ea1;
    	sTable[254] = 0x5a05df1b;
    	sTable[255] = 0x2d02ef8d;
    }
    
	// CRC-32 of the string's bytes in the default charset.
	public static int process(String data) {
		// getBytes uses the platform default charset, so the checksum of non-ASCII text depends on
		// that setting.
		byte[] buffer = data.getBytes();
        // The register starts with all 32 bits set, and the final complement undoes this; an empty
        // string therefore yields ~0xFFFFFFFF, which is 0.
        int crc = 0xFFFFFFFF;
        for (byte b : buffer) {
            // The byte is sign-extended when XORed, but the 0xff mask keeps only its 8 bits, and
            // the unsigned shift keeps the top bits from filling with ones. For a single byte 0,
            // the index is 255, the new register is 0x00FFFFFF ^ 0x2d02ef8d = 0x2dfd1072, and the
            // complement returned is 0xd202ef8d.
            crc = (crc >>> 8) ^ sTable[(crc ^ b) & 0xff];
        }
        return ~crc;
	}
	
	// Adds to each byte the key shifted right by a shift that cycles from 0 to 30.
	public static String postProcess(String data, int challenge) {
		byte[] buffer = data.getBytes();
		// n is the shift applied to the key for the current byte; it runs 0, 1, ..., 30 and then
		// restarts at 0, so byte 31 gets the same amount as byte 0.
		int n = 0;
    	for(int i=0; i<buffer.length; i++) {
    		// Takes 8 bits of the key starting at bit n; for challenge 0x1234 the first three
    		// bytes get 0x34, 0x1A and 0x8D. Because >> is arithmetic, a negative key fills the
    		// high shifts with ones.
    		int toAdd = (challenge >> n) & 0xff;
    		// Byte arithmetic wraps modulo 256, so a byte of 0xF0 plus 0x34 becomes 0x24.
    		buffer[i] += toAdd;
    		n++;
    		if(n > 30) {
    			n = 0;
    		}
    	}
    	// The shifted bytes are turned back into text with the default charset.
    	return new String(buffer);
	}
	
	// Reverses postProcess by subtracting the same shifted key from each byte.
	public static String preProcess(String data, int challenge) {
		byte[] buffer = data.getBytes();
		// Must follow exactly the same shift sequence as postProcess, so that each byte position
		// has the same key amount removed as was added there.
		int n = 0;
    	for(int i=0; i<buffer.length; i++) {
    		// With the same challenge and position, this yields the same 8 bits that postProcess
    		// added, for example 0x34 for the first byte when challenge is 0x1234.
    		int toDec = (challenge >> n) & 0xff;
    		// Subtraction wraps modulo 256 as well, so 0x24 minus 0x34 gives back 0xF0.
    		buffer[i] -= toDec;
    		n++;
    		if(n > 30) {
    			n = 0;
    		}
    	}
    	// The result is decoded with the default charset, in the same way as in postProcess.
    	return new String(buffer);
	}

}
