/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.image.UtilDraw): written from its
 * callers in this project, only the members they call.
 */
package com.sk_jp.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

/**
 * Text drawing with the graphics' current font. The y given is the top of the text, not its
 * baseline. Text may hold line feeds; a lineHeight of 0 means the font's own line height.
 */
public class UtilDraw {

	private UtilDraw() {
	}

	/** Draws the text with its left side at x and its top at y. */
	public static void drawStringLeft(Graphics g, String text, int x, int y) {
		drawStringLeft(g, text, x, y, 0, null);
	}

	/**
	 * Draws the text with its left side at x and its top at y, lines lineHeight apart, in the
	 * colour given (the graphics' colour when null); the graphics' colour is left as it was.
	 */
	public static void drawStringLeft(Graphics g, String text, int x, int y, int lineHeight, Color color) {
		Color old = g.getColor();
		if (color != null) g.setColor(color);
		FontMetrics fm = g.getFontMetrics();
		int lh = lineHeight > 0 ? lineHeight : fm.getHeight();
		int baseline = y + fm.getAscent();
		for (String line : lines(fm, text, 0, false)) {
			g.drawString(line, x, baseline);
			baseline += lh;
		}
		g.setColor(old);
	}

	/** Draws the text with its right side at x and its top at y. */
	public static void drawStringRight(Graphics g, String text, int x, int y) {
		FontMetrics fm = g.getFontMetrics();
		int baseline = y + fm.getAscent();
		for (String line : lines(fm, text, 0, false)) {
			g.drawString(line, x - fm.stringWidth(line), baseline);
			baseline += fm.getHeight();
		}
	}

	/** Draws the text centred in the box of w by h whose top-left corner is x, y. */
	public static void drawStringCenter(Graphics g, String text, int x, int y, int w, int h) {
		drawStringCenter(g, text, x, y, w, h, 0, false);
	}

	/**
	 * Draws the text centred in the box of w by h whose top-left corner is x, y, lines lineHeight
	 * apart; with wrap, lines wider than w are broken (at a space when the line has one, otherwise
	 * between characters).
	 */
	public static void drawStringCenter(Graphics g, String text, int x, int y, int w, int h, int lineHeight, boolean wrap) {
		FontMetrics fm = g.getFontMetrics();
		int lh = lineHeight > 0 ? lineHeight : fm.getHeight();
		List<String> lines = lines(fm, text, w, wrap);
		int top = y + (h - lines.size() * lh) / 2;
		// Each line's ascent and descent are centred in its lineHeight.
		int baseline = top + (lh - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent();
		for (String line : lines) {
			g.drawString(line, x + (w - fm.stringWidth(line)) / 2, baseline);
			baseline += lh;
		}
	}

	/**
	 * True when the text, laid out as drawStringCenter would lay it, fits in w by h: no line wider
	 * than w and all lines no higher than h.
	 */
	public static boolean canDrawStringCenter(FontMetrics fm, String text, int w, int h, int lineHeight, boolean wrap) {
		int lh = lineHeight > 0 ? lineHeight : fm.getHeight();
		List<String> lines = lines(fm, text, w, wrap);
		if (lines.size() * lh > h) return false;
		for (String line : lines) {
			if (fm.stringWidth(line) > w) return false;
		}
		return true;
	}

	/**
	 * Draws the text as drawStringLeft does, with the graphics' font made one point smaller at a
	 * time until the text is no wider than maxWidth, but not below minFontSize points. The smaller
	 * text keeps the baseline of the font given, so it stays in line with text beside it; the
	 * graphics' font and colour are left as they were.
	 */
	public static void drawStringLeftAdjustSize(Graphics g, String text, int x, int y, int maxWidth, int minFontSize, int lineHeight, Color color) {
		Font old = g.getFont();
		int baseline = y + g.getFontMetrics().getAscent();
		Font font = old;
		FontMetrics fm = g.getFontMetrics(font);
		while (font.getSize2D() - 1 >= minFontSize && !canDrawStringCenter(fm, text, maxWidth, Integer.MAX_VALUE, lineHeight, false)) {
			font = font.deriveFont(font.getSize2D() - 1f);
			fm = g.getFontMetrics(font);
		}
		g.setFont(font);
		drawStringLeft(g, text, x, baseline - fm.getAscent(), lineHeight, color);
		g.setFont(old);
	}

	/** The text's lines: broken at line feeds and, with wrap, where a line gets wider than w. */
	private static List<String> lines(FontMetrics fm, String text, int w, boolean wrap) {
		List<String> lines = new ArrayList<String>();
		for (String paragraph : text.split("\n", -1)) {
			if (!wrap) {
				lines.add(paragraph);
				continue;
			}
			String rest = paragraph;
			while (fm.stringWidth(rest) > w) {
				// The longest head that fits, of at least one character.
				int end = rest.offsetByCodePoints(0, 1);
				while (end < rest.length()) {
					int next = rest.offsetByCodePoints(end, 1);
					if (fm.stringWidth(rest.substring(0, next)) > w) break;
					end = next;
				}
				int space = rest.lastIndexOf(' ', end);
				if (end < rest.length() && rest.charAt(end) != ' ' && space > 0) end = space;
				lines.add(rest.substring(0, end));
				rest = rest.substring(end).stripLeading();
			}
			if (!rest.isEmpty() || paragraph.isEmpty()) lines.add(rest);
		}
		return lines;
	}
}
