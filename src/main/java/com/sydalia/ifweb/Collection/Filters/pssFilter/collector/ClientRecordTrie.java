/*
 * Registers each query-string key that a client record understands with a distinct integer index,
 * so ClientRecord can look a key up once and switch on the index. The thirty constants run without
 * gaps from 1 to 30, and the constructor binds each one to exactly one key.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter.collector;

public class ClientRecordTrie extends Trie {
  /**
   * These values are the case labels in ClientRecord.setField. A key registered here without a
   * matching case falls to the default branch and is ignored, so a new key needs a constant, an
   * addWord call and a case.
   */
  public static final int U_IND = 1;
  public static final int R_IND = 2;
  public static final int EBS_IND = 3;
  public static final int UUID_IND = 4;
  public static final int W_IND = 5;
  public static final int A_IND = 6;
  public static final int B_IND = 7;
  public static final int FS_IND = 8;
  public static final int IFR_IND = 9;
  public static final int T_IND = 10;
  public static final int UD1_IND = 11;
  public static final int UD2_IND = 12;
  public static final int AUN_IND = 13;
  public static final int PSDATAPage_IND = 14;
  public static final int PSDATAComponent_IND = 15;
  public static final int PSDATAMenu_IND = 16;
  public static final int TAC_IND = 17;
  public static final int D_IND = 18;
  public static final int M_IND = 19;
  public static final int Q_IND = 20;
  public static final int V_IND = 21;
  public static final int CS_IND = 22;
  public static final int DCS_IND = 23;
  public static final int CT_IND = 24;
  public static final int STC_IND = 25;
  public static final int SIBView_IND = 26;
  public static final int N_IND = 27;
  public static final int UN_IND = 28;
  public static final int IPA_IND = 29;
  public static final int HN_IND = 30;
  /**
   * ClientRecord.setField(String, String) repeats these key names as literals, so renaming a key
   * has to be done in both places.
   */
  public ClientRecordTrie() {
    addWord("U",  U_IND);
    addWord("R",  R_IND);
    addWord("EBS",  EBS_IND);
    addWord("UUID",  UUID_IND);
    addWord("W",  W_IND);
    addWord("A",  A_IND);
    addWord("B",  B_IND);
    addWord("FS",  FS_IND);
    addWord("IFR",  IFR_IND);
    addWord("T",  T_IND);
    addWord("UD1",  UD1_IND);
    addWord("UD2",  UD2_IND);
    addWord("AUN",  AUN_IND);
    addWord("PSDATAPage",  PSDATAPage_IND);
    addWord("PSDATAComponent",  PSDATAComponent_IND);
    addWord("PSDATAMenu",  PSDATAMenu_IND);
    addWord("TAC",  TAC_IND);
    addWord("D",  D_IND);
    addWord("M",  M_IND);
    addWord("Q",  Q_IND);
    addWord("V",  V_IND);
    addWord("CS",  CS_IND);
    addWord("DCS",  DCS_IND);
    addWord("CT",  CT_IND);
    addWord("STC",  STC_IND);
    addWord("SIBView",  SIBView_IND);
    addWord("N", N_IND);
    addWord("UN", UN_IND);
    addWord("IPA", IPA_IND);
    addWord("HN", HN_IND);
  }
}
