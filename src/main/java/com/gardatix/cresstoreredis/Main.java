/*
 * Holds an empty main method that does nothing when run.
 */
package com.gardatix.cresstoreredis;

public class Main {
    public static void main(String[] args) {
    }
}
