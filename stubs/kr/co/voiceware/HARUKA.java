package kr.co.voiceware;

/** Stand-in for the child voice of the VoiceText engine: the same as HIKARI. */
public class HARUKA extends HIKARI {
}
