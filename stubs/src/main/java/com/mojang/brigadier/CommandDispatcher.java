// Stand-in for Brigadier's CommandDispatcher: registers a command tree, parses input against it,
// executes the matched command and lists completion suggestions. No redirects/forks (unused).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return built;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            String message = parse.getContext().getNodes().isEmpty() ? "Unknown command" : "Incorrect argument for command";
            throw new CommandSyntaxException(message, reader.getString(), reader.getCursor());
        }
        CommandContext<S> context = parse.getContext().build();
        if (context.getCommand() == null) {
            // Brigadier's own message for this case is plain "Unknown command"; this stub reports
            // "Unknown or incomplete command" instead.
            throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(), reader.getCursor());
        }
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, new CommandContextBuilder<>(source, command.getCursor()));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = originalReader.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            if (!child.canUse(source)) {
                continue;
            }
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                reader.setCursor(cursor);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (!potentials.isEmpty()) {
            // Prefer a parse that consumed all input, then one without errors.
            potentials.sort(Comparator.<ParseResults<S>>comparingInt(p -> p.getReader().canRead() ? 1 : 0)
                    .thenComparingInt(p -> p.getExceptions().isEmpty() ? 0 : 1));
            return potentials.get(0);
        }
        return new ParseResults<>(contextSoFar, originalReader, errors);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getString().length());
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> context = parse.getContext();
        // Find the node whose children complete the text at the cursor, and where that text starts.
        CommandNode<S> parent = root;
        int start = context.getStart();
        List<ParsedCommandNode<S>> nodes = context.getNodes();
        boolean inside = false;
        CommandNode<S> prev = root;
        for (ParsedCommandNode<S> n : nodes) {
            if (n.getRange().getStart() <= cursor && cursor <= n.getRange().getEnd()) {
                parent = prev;
                start = n.getRange().getStart();
                inside = true;
                break;
            }
            prev = n.getNode();
        }
        if (!inside && !nodes.isEmpty()) {
            ParsedCommandNode<S> last = nodes.get(nodes.size() - 1);
            parent = last.getNode();
            start = last.getRange().getEnd() + 1;
        }
        String fullInput = parse.getReader().getString();
        String truncated = fullInput.substring(0, Math.min(cursor, fullInput.length()));
        start = Math.min(start, truncated.length());
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            try {
                // Each node's suggestions are awaited with join on the calling thread, one after
                // another, whereas Brigadier combines the futures and returns without waiting for
                // them.
                all.add(child.listSuggestions(context.build(), new SuggestionsBuilder(truncated, start)).join());
            } catch (CommandSyntaxException ignored) {
                // a node that cannot suggest contributes nothing
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(fullInput, all));
    }
}
