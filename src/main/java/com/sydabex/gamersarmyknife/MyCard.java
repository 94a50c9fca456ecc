package com.sydabex.gamersarmyknife;

/**
 * One card of the deck. index is its slot in MyCardRenderer.cards and the number of its face image;
 * suits 1 to 4 hold ranks 1 to 13, and the two jokers have suit 0 with ranks 14 and 15.
 */
public class MyCard {
	int index;
	int suit;
	int rank;

	public MyCard(int aindex, int asuit, int arank) {
		index = aindex;
		suit = asuit;
		rank = arank;
	}
}
