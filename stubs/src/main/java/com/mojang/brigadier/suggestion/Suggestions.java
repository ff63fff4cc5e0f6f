// Stand-in for Brigadier (not served): a small real command dispatcher with only the members the mod and the host call.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The completions offered for the word being typed. */
public record Suggestions(List<String> getList) {
}
