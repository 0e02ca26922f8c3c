import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The start: loads the given Spring XML files (default example/example.xml), prints each bean
 * name with its class, and closes the context.
 */
public class Example {

    public static void main(String[] args) {
        String[] files = args.length > 0 ? args : new String[] {"example/example.xml"};
        try (FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(files)) {
            for (String name : context.getBeanDefinitionNames()) {
                System.out.println(name + " : " + context.getType(name).getName());
            }
        }
    }
}
