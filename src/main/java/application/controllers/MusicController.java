/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package application.controllers;

public class MusicController { }
