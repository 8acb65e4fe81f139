package com.brisalio.autour;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A keyword index: each indexed word is a node, and each node lists the uids of the models whose
 * text holds the word. Nodes are numbered in the words' sorted order. Words are stored as
 * FtsGenerator normalises them, accents removed and lower-cased, like the queries.
 */
public class FullTextSearch {
    /**
     * Sorted keys make words() a sorted array for binarySearch, number nodes in sorted order, and
     * make write emit words in that order.
     */
    private final TreeMap<String, Set<Long>> index = new TreeMap<>();
    private String[] words;

    public void add(String word, long uid) {
        Set<Long> uids = index.get(word);
        if (uids == null) {
            uids = new TreeSet<>();
            index.put(word, uids);
            // A new word shifts the node number of every later word, so the cached array is
            // dropped; node numbers handed out earlier may now name other words.
            words = null;
        }
        uids.add(uid);
    }

    /**
     * Fills nodes afresh with the nodes of the words that start with the keyword, or, when exact,
     * of the word that equals it.
     */
    public void getNodesForKeyword(List<Integer> nodes, String keyword, boolean exact) throws IOException {
        nodes.clear();
        String[] words = words();
        int node = Arrays.binarySearch(words, keyword);
        if (node < 0) {
            // A miss returns -(insertion point) - 1, where the insertion point is the first word
            // above the keyword. For words abbey, acre, act and keyword "ac": -2 becomes node 1,
            // giving nodes 1 and 2.
            node = -node - 1;
        }
        // Prefix matches sit together in sorted order, so the first mismatch ends the run. Keys
        // are unique, so an exact search yields at most one node.
        while (node < words.length && (exact ? words[node].equals(keyword) : words[node].startsWith(keyword))) {
            nodes.add(node++);
        }
    }

    /**
     * Fills uids afresh with the uids the node lists.
     */
    public void getResultsForNode(List<Long> uids, int node) throws IOException {
        uids.clear();
        // The node must come from getNodesForKeyword with no add in between. A number past the end
        // throws ArrayIndexOutOfBoundsException.
        uids.addAll(index.get(words()[node]));
    }

    private String[] words() {
        if (words == null) {
            words = index.keySet().toArray(new String[index.size()]);
        }
        return words;
    }

    /**
     * Format: node count, then per node its word, its uid count and the uids.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(index.size());
        for (Map.Entry<String, Set<Long>> entry : index.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeInt(entry.getValue().size());
            for (long uid : entry.getValue()) {
                out.writeLong(uid);
            }
        }
    }

    public static FullTextSearch read(DataInputStream in) throws IOException {
        FullTextSearch fts = new FullTextSearch();
        for (int nodes = in.readInt(); nodes > 0; --nodes) {
            String word = in.readUTF();
            for (int uids = in.readInt(); uids > 0; --uids) {
                fts.add(word, in.readLong());
            }
        }
        return fts;
    }
}
