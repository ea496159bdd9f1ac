package app.content;

/** The content the server hands out, parsed by Gson from the reply's "Content" object. */
public class ContentData {
}
