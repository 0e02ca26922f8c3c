package ctd.persistence.delegate;

/**
 * Stand-in for the framework's class of this name, which can't be had here: it holds what
 * Spring sets on it and does nothing more.
 */
public class WriteDAOFactoryBean extends DAOFactoryBean {
}
