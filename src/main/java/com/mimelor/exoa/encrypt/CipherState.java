/*
 * Package-private holder for three key schedules, current and initial feedback words, and a mode.
 */
package com.mimelor.exoa.encrypt;

class CipherState
{
  long[][] keySchedules = new long[3][32]; 
  long[] feedback = new long[2]; 
  long[] initialFeedback = new long[2];
  int mode; 
  
  CipherState()
  {
  }
}
