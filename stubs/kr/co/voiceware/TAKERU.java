package kr.co.voiceware;

/** Stand-in for the male voice of the VoiceText engine: the same as HIKARI. */
public class TAKERU extends HIKARI {
}
