package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/** Stand-in for the host's TemplateRenderer: it hands on to Apache Velocity, templates from the class path. */
public class TemplateRenderer {
    private final VelocityEngine engine = new VelocityEngine();

    public TemplateRenderer() {
        engine.setProperty("resource.loaders", "class");
        engine.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        engine.init();
    }

    /**
     * A missing template throws Velocity's ResourceNotFoundException, not the host's
     * RenderingException.
     */
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        engine.getTemplate(templateName.replaceFirst("^/", ""), "UTF-8").merge(new VelocityContext(context), writer);
        writer.flush();
    }
}
