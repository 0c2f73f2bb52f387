/*
 * Encrypts a byte array with TEA in its constructor and keeps the result for getOutput. The key
 * ints are packed into four 32-bit words. Each full 8-byte block is read as two little-endian
 * words, enciphered in 32 rounds and written back in the same byte order. A trailing partial block
 * is handled by enciphering the last eight output bytes again.
 */
package com.android.Mobi.fmutils;

/**
 * TEA加密算法
 * 功能描述：使用TEA算法完成信息加密处理。
 */


public class TEAencoder {
    // 0x9E3779B9
    private long[] _key;
    /**
     * Holds len bytes; getOutput returns this same array.
     */
    private byte[] output;

    public TEAencoder(byte[] input,int len){
        output = new byte[len];
        // 1、分组
        int i = 0;
        long[] block = new long[2];
        // 128 位密钥
        int[] key = new int[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 , 0x00 , 0x00};


        TEA(key);


        // Enciphers each complete 8-byte group in order; for example, len 20 covers bytes 0-15 and
        // leaves i at 16.
        while ( i <= len - 8){


            block[0] = input[i + 3] << 24 | (input[i + 2] & 0xff) << 16 | (input[i + 1] & 0xff) << 8 | (input[i] & 0xff);
            // The mask drops sign extension, since a byte with its high bit set shifted left 24
            // gives a negative int.
            block[0] = block[0] & 0xFFFFFFFFL;
            block[1] = input[i + 7] << 24 | (input[i + 6] & 0xff) << 16 | (input[i + 5] & 0xff) << 8 | (input[i + 4] & 0xff);
            block[1] = block[1] & 0xFFFFFFFFL;
            // 2、加密处理
            encipher(block);
            // 3、合并，结果输出
            inttoarray(block,i);
            i += 8;
        }
        // For len 10, bytes 8-9 are copied unencrypted, then output bytes 2-9 are enciphered, so
        // bytes 2-7 are encrypted twice; this step reads from len - 8, so it relies on len being
        // at least 8.
        if(i < len ){
            for(int z = i;z < len;z++){
                output[z] = input[z];
            }
            i = len - 8;
            block[0] = output[i + 3] << 24 | (output[i + 2] & 0xff) << 16 | (output[i + 1] & 0xff) << 8 | (output[i] & 0xff);
            block[0] = block[0] & 0xFFFFFFFFL;
            block[1] = output[i + 7] << 24 | (output[i + 6] & 0xff) << 16 | (output[i + 5] & 0xff) << 8 | (output[i + 4] & 0xff);
            block[1] = block[1] & 0xFFFFFFFFL;

            encipher(block);

            inttoarray(block,len - 8);
        }
    }

    /*    key[]，为密钥的数组形式，且长度必须为16，输入不做准备，重新转换格式*/
    public void TEA(int[] keyBytes){
        int i = keyBytes.length;
        _key = new long[4];

        int j = 0,z = 0;

        while (j < i){
            // Each group of four entries forms one little-endian word, so 16 entries fill all four
            // words.
            _key[z] = keyBytes[j + 3] << 24 | (keyBytes[j + 2] & 0xff) << 16 | (keyBytes[j + 1] & 0xff) << 8 | (keyBytes[j] & 0xff);

            _key[z] = _key[z] & 0xFFFFFFFFL;
            j = j + 4;
            z++;
        }
    }
    /*
    *  输入64个bit的明文，输出密文，以32轮迭代的形式进行
    *       密钥为128位，取自 _key
    */
    public void encipher(long[] block)
    {
        long y = block[0], z = block[1];
        long sum = 0, delta = 0x9e3779b9L;
        long n;
        long a = _key[0], b = _key[1], c = _key[2], d = _key[3];
        // Each of the 32 rounds adds delta to sum and updates both halves; the masks keep y and z
        // within 32 bits.
        for (n = 32; n > 0; n--) {
            sum += delta;
            y = y + ((z << 4) + a ^ z + sum ^ (z >>> 5) + b) & 0xFFFFFFFFL;
            z = z + ((y << 4) + c ^ y + sum ^ (y >>> 5) + d) & 0xFFFFFFFFL;

        }
        block[0] = y;
        block[1] = z;
    }

    //将block[] 换成数组形式，并且补充到output当中
    private void inttoarray(long[] block,int i){
        for(int j = 0;j < 2;j++){
            // Writes the low byte first, matching the little-endian order used when blocks are
            // read.
            output[i] = (byte) (block[j] & 0xff);
            i++;
            output[i] = (byte) (block[j] >> 8 & 0xff);
            i++;
            output[i] = (byte) (block[j] >> 16 & 0xff);
            i++;
            output[i] = (byte) (block[j] >> 24 & 0xff);
            i++;
        }
    }

    public byte[] getOutput(){
        return output;
    }
}
