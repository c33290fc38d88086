package kr.co.alrotor.ts.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import kr.co.alrotor.ts.Const;
import kr.co.alrotor.ts.trace.Tracer;
import kr.co.alrotor.ts.utils.seed.SEED_KISA;

/**
 * @brief Private Crypto Library for TouchStar Android
 * 
 */
public class CryptUtils {

  /**
   * @brief Generate Key
   * @return Key
   * @throws NoSuchAlgorithmException
   * @throws InvalidKeyException
   * @throws InvalidKeySpecException
   */
  public static Key generateKey(String transformations, byte[] keyString)
      throws NoSuchAlgorithmException, InvalidKeyException,
      InvalidKeySpecException {
    Key _key = null;

    if ("DES".equals (transformations)) {
      KeySpec _keySpec = new DESKeySpec (keyString);
      SecretKeyFactory _factory = SecretKeyFactory.getInstance (transformations);
      _key = _factory.generateSecret (_keySpec);
    } else if ("DESede".equals (transformations)
        || "TripleDES".equals (transformations)) {
      KeySpec _keySpec = new DESedeKeySpec (keyString);
      SecretKeyFactory _factory = SecretKeyFactory.getInstance (transformations);
      _key = _factory.generateSecret (_keySpec);
    } else {
      _key = new SecretKeySpec (keyString, transformations);
    }

    return _key;
  }

  /**
   * @brief Encrypt DES
   * @param cryptName
   *            the name of encryption type
   * @param _plain
   *            plaintext
   * @return cipertext
   */
  public static byte[] encodeDES(String cryptName, byte[] _plain) {
    byte[] _cipher = null;

    try {

      Cipher _cipherInstance = Cipher.getInstance (cryptName);
      _cipherInstance.init (Cipher.ENCRYPT_MODE, Const.HTTP_CP_CIPHER_KEY);
      _cipher = _cipherInstance.doFinal (_plain);

    } catch (NoSuchAlgorithmException e) {

      e.printStackTrace ();

    } catch (NoSuchPaddingException e) {

      e.printStackTrace ();

    } catch (InvalidKeyException e) {

      e.printStackTrace ();

    } catch (IllegalBlockSizeException e) {

      e.printStackTrace ();

    } catch (BadPaddingException e) {

      e.printStackTrace ();

    }

    return _cipher;
  }

  /**
   * @brief Decrypt DES
   * @param cryptName
   *            the name of encryption type
   * @param _cipher
   *            ciphertext
   * @return plaintext
   */
  public static byte[] decodeDES(String cryptName, byte[] _cipher) {
    byte[] _plain = null;

    try {

      Cipher _cipherInstance = Cipher.getInstance (cryptName);
      _cipherInstance.init (Cipher.DECRYPT_MODE, Const.HTTP_CP_CIPHER_KEY);
      _plain = _cipherInstance.doFinal (_cipher);

    } catch (NoSuchAlgorithmException e) {

      e.printStackTrace ();

    } catch (NoSuchPaddingException e) {

      e.printStackTrace ();

    } catch (InvalidKeyException e) {

      e.printStackTrace ();

    } catch (IllegalBlockSizeException e) {

      e.printStackTrace ();

    } catch (BadPaddingException e) {

      e.printStackTrace ();

    }

    return _plain;
  }

  /**
   * @brief Base64 Encoding
   * @param _plain plaintext
   * @return ciphertext
   */
  public static String encodeBase64(byte[] _plain) {
    String _cipher = null;

    _cipher = Base64.encodeToString (_plain, Base64.DEFAULT).trim ();

    return _cipher;
  }

  /**
   * @brief Base64 Decoding
   * @param _cipher ciphertext
   * @return plaintext
   */
  public static byte[] decodeBase64(byte[] _cipher) {

    byte[] _plain = null;

    _plain = Base64.decode (_cipher, Base64.DEFAULT);

    return _plain;

  }

  public static String CPEncoding(String string) {
    byte[] _plain;
    try {
      _plain = encodeDES(Const.HTTP_CP_CIPHER_TRANSFORMATION, string.getBytes("UTF-8"));
      String encrypt = URLEncoder.encode(encodeBase64(_plain), "UTF-8");
      return encrypt;
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch(Exception e) {
      e.printStackTrace();
    }

    return "";
  }

  public static String CPDecoding(String string) {

    byte[] _decodeURLString;
    try {
      _decodeURLString = URLDecoder.decode(string, "UTF-8").getBytes("UTF-8");

      byte[] _cipher = decodeBase64(_decodeURLString);
      byte[] _plain = decodeDES (Const.HTTP_CP_CIPHER_TRANSFORMATION, _cipher);
      return new String (_plain, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch(Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  public static String CPTouchStarAuth() {

    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

    return "TS" + df.format(new Date(System.currentTimeMillis())) + "-" + randomNumber(Const.HTTP_CP_RANDOM_MIN, Const.HTTP_CP_RANDOM_MAX);
  }

  /** SEED (KISA) **/

  /**
   * @brief SEED Encrypt
   * @param _plain - Plain text
   * @param _secretKey - Secret Key (String)
   * @return Cipher text
   * @throws UnsupportedEncodingException
   */
  public static String SEEDEncoding(String _plain, String _secretKey) throws UnsupportedEncodingException {
    /** 암호문이 저장될 변수
     *  */
    StringBuilder _cipher = new StringBuilder();
    /** Round Key가 저장될 변수
     *  */
    int _roundKey[] = new int[32];
    /** 입력 -> 암호화시 사용될 Key (String Input)
     *  */
    byte[] _userKey = _secretKey.getBytes("UTF-8");
    /** 입력 -> 암호화할 평문 (String Input)
     *  평문 이하인 경우 전체 평문 암호화
     *  평문 초과인 경우 평문 단위로 암호화하여 Stringbuilder
     *  EX) "TouchStar" */
    byte[] _userData = _plain.getBytes("UTF-8");
    /** 평문의 길이를 16바이트 단위로 올림하여 블록 수를 구한다.
     *  EX) 1 - 16바이트인 경우 1이 될것이고, 17 - 32 바이트인경우 2가 될 것이다. */
    int _loopCount = (int) Math.ceil(_userData.length / 16.0);
    /** 16바이트 블록 단위로 잘라낸 평문을 담을 버퍼 */
    byte[] _tempByte = null;

    byte[] dbuffer = new byte[16];
    byte[] tmp = _userData;

    Tracer.d ( "PlainText length : " + _userData.length );

    // 라운드키 생성
    SEED_KISA.SeedRoundKey(_roundKey, _userKey);

    // 평문에서 남은 데이터 사이즈 저장용도
    int remnant = tmp.length;

    // 목적 : 평문을 16 블록 단위로 처리하고 남는 값을 0x00 으로 Padding 하여 SEED 적용
    for ( int i = 0; i < _loopCount; i ++ ) {

      _tempByte = new byte[16];

      // System.arraycopy ( 복사하고자 하는 ARRAY, 시작위치, 복사될 ARRAY, 시작위치, 복사 하고자 하는 길이 )
      System.arraycopy(tmp, i*16, _tempByte, 0, remnant>16?16:remnant);
      // 만약 16 바이트 단위로 끊은 데이터가 16 을 초과 해서 넘어갈 경우 사이즈 감소
      remnant -= 16;

      /** 평문 , 라운드키, 암호화된 텍스트가 저장될 변수 */
      SEED_KISA.SeedEncrypt(_tempByte, _roundKey, dbuffer);
      _cipher.append(ConvertingCharToHex(dbuffer, 16));

    }

    return _cipher.toString();
  }

  /**
   * @brief SEED Decrypt
   * @param _cipher - Cypher Text
   * @param _secretKey - Original Secret Key (String)
   * @return Plain text
   * @throws UnsupportedEncodingException
   */
  public static String SEEDDecoding(String _cipher, String _secretKey) throws UnsupportedEncodingException {
    /** 평문을 저장할 변수
     *  */
    ByteArrayOutputStream _plain = new ByteArrayOutputStream();
    /** 라운드 키
     *  */
    int _roundKey[] = new int[32];
    /** 입력 -> 복호화시 사용될 Key (String Input)
     *  */
    byte[] _userKey = _secretKey.getBytes("UTF-8");
    /** 입력 -> 복호화할 암호문 (String Input)
     *  Hex to Byte 변환이 필요함
     *  EX) "C4DAA94A7D3114BC5CE1E5BEBE91504B" HEX to BYTE */
    byte[] _userData = ConvertingHexToChar(_cipher);
    /** 평문이 16 블럭 단위로 암호화되어 있으므로 복호시 사용할 변수 */
    int _loopCount = _cipher.length() / 32;
    /** 복호화할 16바이트 암호문 블록 */
    byte[] _tempByte = new byte[16];

    byte[] dbuffer = new byte[16];
    byte[] tmp = _userData;

    SEED_KISA.SeedRoundKey(_roundKey, _userKey);

    // 목적 : 암호문을 16 바이트 블록 단위로 복호화하고 Padding 된 0x00 을 제거
    for ( int i = 0; i < _loopCount; i ++ ) {

      _tempByte = new byte[16];
      System.arraycopy ( tmp, i*16, _tempByte, 0, 16 );

      SEED_KISA.SeedDecrypt(_tempByte, _roundKey, dbuffer);

      // Padding 된 0x00 제거하기 위하여 사용될 변수
      int rlen = 0;
      for ( byte b : dbuffer ) {
        if ( rlen == 16 ) {
          break;
        } else {
          if ( b != 0 ) {
            rlen++;
          } else {
            break;
          }
        }
      }

      _plain.write(dbuffer, 0, rlen);
    }

    return _plain.toString ("UTF-8");
  }

  /**
   * @brief Converting byte[] into HEX
   * @param _byteTemp - Input byte[] data
   * @param _length - byte[] (ciphertext) size
   * @return Converted Hex data String
   */
  public static String ConvertingCharToHex(byte[] _byteTemp, int _length) {
    String hexTemp = new String();

    // 각 바이트를 2자리 16진수 문자열로 변환
    for (int j = 0; j < _length; j++) {
      hexTemp += String.format("%02x", _byteTemp[j]);

    }

    return hexTemp;
  }

  /**
   * @brief Converting HEX into byte[]
   * @param _hexTemp - Input Hex data
   * @return converted byte[]
   */
  public static byte[] ConvertingHexToChar(String _hexTemp) {

    byte[] _changeTemp = new byte [ ( _hexTemp.length () / 2 ) ];
    byte _tempHex;

    for ( int i = 0; i < ( _hexTemp.length () / 2 ); i ++ ) {

      _tempHex = ( byte ) Integer.parseInt ( _hexTemp.substring ( i * 2, i * 2 + 2 ), 16 );
      _changeTemp [ i ] = _tempHex;

    }

    return _changeTemp;

  }

  public static String randomNumber(int min, int max) {
    /** 자동생성 난수 저장 변수 */
    int number = 0;
    /** Random 정수 생성기 */
    number = min + (int)(Math.random () * ((max - min) + 1));

    return String.format("%07d",number);
  }
}
