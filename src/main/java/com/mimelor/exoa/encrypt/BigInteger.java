/*
 * Stores unsigned big-endian base-256 numbers in a fixed 128-slot int array, and provides hex
 * parsing, copying, multiplication, long division and modular powering on that form. Slot 0 holds
 * the count of significant bytes, and the value fills the last that-many slots, so every routine
 * finds the top byte at SIZE - digits[0] and works leftward from slot 127. PowerMode drives the
 * rest: it calls Multiply and then SetMode to reduce each product, and SetMode in turn uses
 * MultiplyChar and SubstractSelf. All routines are static and write into instances the caller
 * passes in.
 */
package com.mimelor.exoa.encrypt;

public class BigInteger
{
  static final int SIZE = 128;

  static final int FOUR = 4;

  static final int FORTY = 40;

  static final int THREE = 3;

  static final int LETTER_OFFSET = 55;

  static final int BYTE_RANGE = 256;

  static final int BYTE_MASK = 255;

  static final int BYTE_BITS = 8;

  /**
   * Slot 0 is the length, so at most 127 value bytes fit.
   */
  int[] digits = new int[SIZE];

  int sign = 0;

  // Parses hex digit pairs into bytes stored at the end of the digit array; digits[0] holds the length
  public static int Getinput(BigInteger number, byte[] hex, int start, int length)
  {
    int offset;
    int i;
    int ch;

    // Empty input leaves number untouched, including its length slot.
    if (length == 0) 
    {
      return 0;
    }
    
    int count = length / 2;
    int last = length - 2 + start;

    // Each pair of characters becomes one byte: letters lose 55, so 'A' gives 10, and digits lose
    // 48, e.g. "1F" gives (1 << 4) | 15 = 31. With an odd length the last character is skipped,
    // because last stops two before the end.
    for (offset = SIZE - count, i = start; i <= last; i += 2) 
    {
      if ((ch = unbyteToInt(hex[i])) >= 65) 
      {
        number.digits[offset] = (ch - LETTER_OFFSET);
      } 
      else 
      {
        number.digits[offset] = (ch - 48);
      }
      
      number.digits[offset] = (number.digits[offset] << 4);
      
      if ((ch = unbyteToInt(hex[i + 1])) >= 65) 
      {
        number.digits[offset] |= (ch - LETTER_OFFSET);
      } 
      else 
      {
        number.digits[offset] |= (ch - 48);
      }

      offset++;
    }

    number.digits[0] = count;
    
    return count;
  }

  public static void IntCpy(BigInteger destination, BigInteger source)
  {
    System.arraycopy(source.digits, 0, destination.digits, 0, source.digits.length);
  }

  public static void Ip2os(BigInteger number, byte[] out, int offset)
  {
    int pos = offset;
    // The significant bytes are copied in order and a zero byte follows them, so out needs
    // digits[0] + 1 free bytes from offset.
    for (int i = SIZE - number.digits[0]; i < SIZE; i++)
    {
      out[(pos++)] = (byte) number.digits[i];
    }
    out[pos] = 0;
  }

  /**
   * Schoolbook multiplication in base 256 from the lowest byte; the row for left byte i starts
   * adding at slot i, so partial products line up by position. product is cleared first, so it
   * must be a different instance from both operands.
   */
  public static void Multiply(BigInteger left, BigInteger right, BigInteger product)
  {
    int carry = 0;

    SetZero(product);

    int leftStart = SIZE - left.digits[0];
    int rightStart = SIZE - right.digits[0];

    for (int i = 127; i >= leftStart; i--)
    {
      int pos = i;
      for (int j = 127; j >= rightStart; j--)
      {
        carry += left.digits[i] * right.digits[j] + product.digits[pos];
        product.digits[pos--] = (char) (carry & BYTE_MASK);
        carry >>= BYTE_BITS; 
      }

      // Leftover carry ripples into higher slots, e.g. 0xFF * 0xFF = 65025 puts 0x01 in slot 127
      // and the carry 0xFE in slot 126.
      while (carry > 0)
      {
        carry += product.digits[pos];
        product.digits[pos--] = (char) (carry & BYTE_MASK);
        carry >>= BYTE_BITS;
      }
    }

    // The length comes from the first nonzero slot scanning from slot 0, which is still zero after
    // SetZero; a zero product gets length 0.
    int lead = 0;
    while ((lead < SIZE) && (product.digits[lead] == 0)) 
    {
      lead++;
    }
    
    product.digits[0] = (SIZE - lead);
  }

  /**
   * Multiplies in place by a small int and grows the number leftward while carry remains; slots
   * above the old top are overwritten, not added to. Example: 0x80 * 4 leaves 0 in slot 127 with
   * carry 2, which goes into slot 126, giving length 2.
   */
  public static void MultiplyChar(BigInteger number, int factor)
  {
    int start = SIZE - number.digits[0];
    int carry = 0;
    int pos;

    for (pos = 127; pos >= start; pos--)
    {
      carry += number.digits[pos] * factor;
      number.digits[pos] = (carry & BYTE_MASK);
      carry >>= BYTE_BITS;
    }

    while (carry > 0) 
    {
      number.digits[pos] = (carry & BYTE_MASK);
      pos--;
      carry >>= BYTE_BITS;
    }
    pos++;
    number.digits[0] = (SIZE - pos);
  }

  /**
   * Computes result = base^exponent mod mode by right-to-left square-and-multiply: square holds
   * base raised to successive powers of two, reduced by SetMode after each squaring, and accum
   * gathers the factors for set exponent bits. Always returns 0.
   */
  public static int PowerMode(BigInteger base, BigInteger mode, BigInteger result, BigInteger exponent)
  {
    BigInteger product = new BigInteger();
    BigInteger accum = new BigInteger();
    BigInteger square = new BigInteger();
    BigInteger quotient = new BigInteger();

    SetZero(result);
    SetZero(product);
    SetZero(accum);
    SetZero(square);
    SetZero(quotient);

    IntCpy(square, base);
    // Bit 0 of the lowest byte is settled here, which is why the first byte's loop starts at mask
    // 2.
    if ((exponent.digits[SIZE - 1] & 1) == 1)
    {
      IntCpy(accum, base);
    }
    else
    {
      IntCpy(accum, ONE);
    }
    
    int e = SIZE - exponent.digits[0];
    int i = 127;
    int j;

    // Each byte below the most significant one contributes all eight bits, masks 1 through 128
    // (128 equals SIZE); j resets to 1 for each later byte.
    for (j = 2; i > e; i--)
    {
      int k = exponent.digits[i];
      while (j <= SIZE)
      {
        Multiply(square, square, product);
        SetMode(product, mode, square, quotient);
        if ((k & j) != 0)
        {
          Multiply(square, accum, product);
          SetMode(product, mode, accum, quotient);
        }
        j <<= 1;
      }
      j = 1;
    }

    // Only the top byte's bits up to its highest set bit are processed: j counts its leading zero
    // bits, e.g. 0x05 gives j = 5, so masks 1, 2 and 4 are handled. The top byte must be nonzero
    // for this scan to end.
    int k = exponent.digits[i];
    j = 0;
    for (int l = SIZE; (k & l) == 0; l >>= 1)
    {
      j++;
    }
    
    int l = 1;
    for (int m = BYTE_BITS - j; m > 0; m--)
    {
      Multiply(square, square, product);
      SetMode(product, mode, square, quotient);
      if ((k & l) != 0)
      {
        Multiply(square, accum, product);
        SetMode(product, mode, accum, quotient);
      }
      l <<= 1;
    }

    IntCpy(product, mode);
    IntCpy(result, accum);
    return 0;
  }

  // Divides input by base: the remainder ends up in output, the quotient in quotient
  public static void SetMode(BigInteger input, BigInteger base, BigInteger output, BigInteger quotient)
  {
    BigInteger shifted = new BigInteger();

    SetZero(shifted);
    SetZero(quotient);

    IntCpy(output, input);

    // shift is the byte-length difference, i.e. how many byte positions base must move left to
    // line up with the remainder's top.
    int shift = output.digits[0] - base.digits[0];
    int baseStart = SIZE - base.digits[0];

    // Worked case 768 / 7: high 0x0300 gives 768 / 8 = 96, subtract 672, remainder 96; then 96 / 8
    // = 12, subtract 84, remainder 12; then one more 7, remainder 5, quotient 96 + 12 + 1 = 109.
    while (shift >= 0)
    {
      int top = 128 - output.digits[0];
      int d = top;
      int high = output.digits[top];

      // Dividing by the top base byte plus one gives an estimate that never exceeds the true
      // quotient digit, so each subtraction keeps output non-negative.
      int divisor = base.digits[baseStart] + 1;

      int k;
      // Compares leading bytes; if output's prefix is smaller, base lines up one byte lower and
      // the estimate takes two leading bytes instead of one.
      for (k = baseStart; k < SIZE; d++,k++) 
      {
        if (output.digits[d] > base.digits[k]) 
        {
            break;
        }
        if (output.digits[d] < base.digits[k]) 
        {
          shift--;
          high = (high << BYTE_BITS) | output.digits[top + 1];
          break;
        }

      }
      
      if(shift < 0)
          break;

      if (shift != 0)
      {
        SetZero(shifted);
        k = (SIZE - base.digits[0]) - shift;
        for (int m = 128 - base.digits[0]; m < SIZE; m++)
        {
          shifted.digits[(k++)] = base.digits[m];
        }
        shifted.digits[0] = (base.digits[0] + shift);
      }
      else
      {
        IntCpy(shifted, base);
      }

      int factor;
      // An estimate of 0 or 1 still subtracts one copy, which the comparison above has shown fits.
      if ((factor = high / divisor) > 1)
      {
        MultiplyChar(shifted, factor);
      }
      else
      {
        factor = 1;
      }

      int l = 127 - shift;
      quotient.digits[l] += factor;
      SubstractSelf(output, shifted);
      
      shift = output.digits[0] - base.digits[0];
    }
    
    // Trims both lengths; the quotient is scanned from where input started and the remainder from
    // where base started, since neither can be longer.
    int k;
    int m = SIZE - input.digits[0];
    for (k = m; (k < SIZE) && (quotient.digits[k] == 0); k++);

    quotient.digits[0] = (SIZE - k);
    m = SIZE - base.digits[0];
    for (k = m; (k < SIZE) && (output.digits[k] == 0); k++);

    output.digits[0] = (SIZE - k);
  }

  public static void SetZero(BigInteger number)
  {
    fill(number, '\0', SIZE);
  }

  /**
   * Subtracts input from output in place; output must be at least input, with both right-aligned.
   */
  public static void SubstractSelf(BigInteger output, BigInteger input)
  {
    int outMax = SIZE - output.digits[0];
    for (int idx = 127; idx >= outMax; idx--)
    {
      if (output.digits[idx] >= input.digits[idx])
      {
        output.digits[idx] = (output.digits[idx] - input.digits[idx]);
      }
      else
      {
        int borrowIdx = idx - 1;
        // OR with 256 adds 256, because every digit is below 256.
        int borrowed = output.digits[idx] | BYTE_RANGE;

        if (output.digits[borrowIdx] <= 0)
        {
          // Zero bytes to the left turn into 255 until a nonzero byte takes the borrow.
          while (output.digits[borrowIdx] == 0)
          {
            output.digits[(borrowIdx--)] = BYTE_MASK;
          }
          output.digits[borrowIdx]--;
        }
        else
        {
          output.digits[borrowIdx]--;
        }

        output.digits[idx] = (borrowed - input.digits[idx]);
      }
    }

    int idx = SIZE - output.digits[0];
    while ((idx < SIZE) && (output.digits[idx] == 0))
    {
      idx++;
    }

    output.digits[0] = (SIZE - idx);
  }

  /**
   * The char '\0' widens to 0; clearing slot 0 also sets the length to 0.
   */
  private static void fill(BigInteger number, char value, int count)
  {
    
    for (int i = 0; i < count; i++) 
    {
      number.digits[i] = value;
    }
  }

  public static int unbyteToInt(byte v)
  {
    return 0xff & v;
  }

  /**
   * The value 1 with length 1, used as the starting accumulator when the exponent's bit 0 is
   * clear.
   */
  static BigInteger ONE = new BigInteger();
  static
  {
    SetZero(ONE);
    ONE.digits[(SIZE - 1)] = 1;
    ONE.digits[0] = 1;
  }
}
