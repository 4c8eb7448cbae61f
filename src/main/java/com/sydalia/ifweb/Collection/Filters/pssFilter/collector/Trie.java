package com.sydalia.ifweb.Collection.Filters.pssFilter.collector;

import java.util.HashMap;

/**
 * A prefix tree of words, each with an int value. Look-ups match a whole word, case-sensitively.
 * Words are added while the tree is built, before it is shared; look-ups only read, so any
 * number of threads may make them at once.
 */
public class Trie {

  /**
   * One character position: the nodes that follow, by character, and the value of the word
   * that ends here, or -1.
   */
  private static class Node {
    HashMap next = new HashMap();
    int value = -1;
  }

  private final Node root = new Node();

  public Trie() {
  }

  /**
   * Adds a word with its value; a word added again takes the new value.
   */
  public void addWord(String word, int value) {
    Node node = root;
    for (int i = 0; i < word.length(); i++) {
      Character c = Character.valueOf(word.charAt(i));
      Node next = (Node) node.next.get(c);
      if (next == null) {
        next = new Node();
        node.next.put(c, next);
      }
      node = next;
    }
    node.value = value;
  }

  /**
   * @return the value of the word, or -1 when it was not added (a prefix of a word included)
   */
  public int getWordValue(String word) {
    Node node = root;
    for (int i = 0; i < word.length() && node != null; i++) {
      node = (Node) node.next.get(Character.valueOf(word.charAt(i)));
    }
    return node == null || node == root ? -1 : node.value;
  }
}
