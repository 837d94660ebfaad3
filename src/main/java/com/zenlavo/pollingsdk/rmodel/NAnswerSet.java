package com.zenlavo.pollingsdk.rmodel;

/**
 * The answer-set type of a network-state survey; network state is kept per answer only, so it
 * holds nothing.
 */
public class NAnswerSet {
}
