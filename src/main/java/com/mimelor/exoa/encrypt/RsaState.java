package com.mimelor.exoa.encrypt;

class RsaState
{
  long[][] table = new long[3][32]; 
  long[] words1 = new long[2]; 
  long[] words2 = new long[2];
  int count; 
  
  RsaState()
  {
  }
}
