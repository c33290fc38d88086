package kr.co.alrotor.ts.utils.seed;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Stand-in for KISA's SEED reference code (one 16-byte block per call), handing on to
 * BouncyCastle's SEEDEngine. BouncyCastle keeps the round keys inside the engine, so the round
 * key array carries the 128-bit user key in its first four words, and each block call keys a
 * SEEDEngine from it.
 */
public final class SEED_KISA {

	private SEED_KISA() {
	}

	public static void SeedRoundKey(int[] pdwRoundKey, byte[] pbUserKey) {
		byte[] key = new byte[16];
		System.arraycopy(pbUserKey, 0, key, 0, Math.min(16, pbUserKey.length));
		for (int i = 0; i < 4; i++) {
			pdwRoundKey[i] = ((key[4 * i] & 0xff) << 24) | ((key[4 * i + 1] & 0xff) << 16)
					| ((key[4 * i + 2] & 0xff) << 8) | (key[4 * i + 3] & 0xff);
		}
	}

	public static void SeedEncrypt(byte[] pbData, int[] pdwRoundKey, byte[] outData) {
		process(true, pbData, pdwRoundKey, outData);
	}

	public static void SeedDecrypt(byte[] pbData, int[] pdwRoundKey, byte[] outData) {
		process(false, pbData, pdwRoundKey, outData);
	}

	private static void process(boolean encrypt, byte[] in, int[] roundKey, byte[] out) {
		byte[] key = new byte[16];
		for (int i = 0; i < 16; i++) {
			key[i] = (byte) (roundKey[i / 4] >>> (24 - 8 * (i % 4)));
		}
		SEEDEngine engine = new SEEDEngine();
		engine.init(encrypt, new KeyParameter(key));
		engine.processBlock(in, 0, out, 0);
	}
}
