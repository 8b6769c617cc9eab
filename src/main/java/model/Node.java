package model;

/** A node handed to the events listeners. */
public class Node {
}
